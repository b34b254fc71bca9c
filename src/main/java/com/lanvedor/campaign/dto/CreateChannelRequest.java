/*
 * Holds the input for creating a channel tied to a business phone by its ID, with Lombok-generated
 * accessors, constructors and builder; the constraints apply only when the object is validated.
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
 * Request DTO para crear un nuevo Channel desde la API.
 * Requiere channel, value y businessPhoneId.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateChannelRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null, empty or whitespace-only text fails, as does anything over 255 characters.
     */
    @NotBlank(message = "El nombre del canal es obligatorio")
    @Size(max = 255, message = "El nombre del canal no puede exceder 255 caracteres")
    private String channel;

    @NotBlank(message = "El valor del canal es obligatorio")
    @Size(max = 255, message = "El valor del canal no puede exceder 255 caracteres")
    private String value;

    /**
     * Only presence is checked, not that a phone with this ID exists.
     */
    @NotNull(message = "El ID del teléfono de negocio es obligatorio")
    private Long businessPhoneId;
}
