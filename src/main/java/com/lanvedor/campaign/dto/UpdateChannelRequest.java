/*
 * Carries a channel update in which every field is required: both strings need non-whitespace text
 * of at most 255 characters, and the phone reference must be present.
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
 * DTO para actualizar un canal existente
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateChannelRequest implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * NotBlank rejects null, empty and whitespace-only strings, which Size alone would accept; for
     * example "   " passes Size but fails here.
     */
    @NotBlank(message = "El nombre del canal es obligatorio")
    @Size(max = 255, message = "El nombre del canal no puede exceder 255 caracteres")
    private String channel;
    
    @NotBlank(message = "El valor del canal es obligatorio")
    @Size(max = 255, message = "El valor del canal no puede exceder 255 caracteres")
    private String value;
    
    /**
     * Only presence is checked, so any Long, including zero or a negative value, passes.
     */
    @NotNull(message = "El ID del teléfono de negocio es obligatorio")
    private Long businessPhoneId;
}
