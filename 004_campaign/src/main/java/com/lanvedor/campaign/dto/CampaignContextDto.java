package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO para registrar el contexto de una campaña al enviar un mensaje.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CampaignContextDto {
    
    // === IDENTIFICACIÓN ===
    private String userEmail;            // Usuario que ejecuta la campaña
    private String context;              // Contexto de la campaña
    
    // === RESPUESTA ===
    private Boolean requiresResponse;     // ¿Esperamos respuesta?
    /**
     * Boxed Booleans are used so "not set" (null) stays distinct from false; with NON_NULL an
     * unset flag is left out of the JSON rather than sent as false.
     */
    private Boolean storeResponse;        // ¿Registrar la respuesta?
    
    
    // === TRACKING AVANZADO ===
    private Long   campaignId;           // ID de campaña
    /**
     * Both IDs are nullable Longs, so a message sent without campaign tracking simply omits them
     * from the serialized output.
     */
    private Long   campaignDetailId;     // ID del detalle específico
    private String agentUsername;        // Agente asignado
    private String responseCondition;    // Condición esperada en respuesta
    private String canal;                // Canal usado

}
