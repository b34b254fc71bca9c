/*
 * Carries the fields for updating a business phone, with Lombok generating accessors, equality, a
 * builder and both constructors. Every constraint is only a maximum length, so a null field still
 * passes Bean Validation.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.Size;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * DTO para actualizar teléfono de negocio
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateBusinessPhoneRequest implements Serializable {
    
    /**
     * Fixing the ID stops Java serialization from deriving one from the class shape.
     */
    private static final long serialVersionUID = 1L;
    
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
     * Unlike the string fields, this reference carries no constraint at all.
     */
    private Long departmentId;
    
    @Size(max = 500)
    private String appSecret;
}
