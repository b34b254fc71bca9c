/*
 * Carries one Flow's data in a response, with its raw JSON kept as a tree rather than a string;
 * Lombok generates the accessors, builder and constructors, and Jackson leaves out any field that
 * is null.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * DTO de respuesta para información de Flow
 */
@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FlowResponseDto implements java.io.Serializable {
    /**
     * Java serialization checks this value, so changing it stops earlier serialized copies from
     * being read back.
     */
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long businessPhoneId;
    private String metaFlowId;
    private String name;
    private String status;
    private List<String> categories; // Categorías del Flow
    
    // JSON del Flow
    private JsonNode flowJson;
    private String jsonVersion; // Versión de la estructura JSON
    
    private LocalDateTime lastSyncAt;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
