/*
 * Holds the input for creating a business phone. Lombok generates accessors, both constructors and
 * a builder, and the Jakarta constraints are checked only when a validator runs on the object.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Request DTO para crear un nuevo BusinessPhone desde la API.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateBusinessPhoneRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Rejects null, empty or whitespace-only names, and names over 255 characters.
     */
    @NotBlank(message = "El nombre del teléfono es obligatorio")
    @Size(max = 255, message = "El nombre no puede exceder 255 caracteres")
    private String name;

    @Size(max = 500)
    private String description;

    @Size(max = 100, message = "El ID del teléfono no puede exceder 100 caracteres")
    private String phoneId;

    @Size(max = 255)
    private String wabaId;

    @Size(max = 1000)
    private String apiToken;

    @Size(max = 100)
    private String verifyToken;

    /**
     * Only null is rejected; zero or negative IDs pass.
     */
    @NotNull(message = "El departamento (departmentId) es obligatorio")
    private Long departmentId;

    /** App Secret; opcional. */
    @Size(max = 500)
    private String appSecret;
}
