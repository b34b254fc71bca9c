/*
 * Request body for creating or scheduling a campaign, checked by Bean Validation when the caller
 * validates it. Lombok @Data generates the accessors, equals, hashCode and toString. The three
 * annotated fields are the only required ones, and all others may be null.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

@Data
public class CampaignRequestDto {
    
    @NotNull(message = "Canal ID or Name is required")
    private String canal;

    @NotBlank(message = "Template name is required")
    private String templateName;

    private String templateId;
    private Map<String, String> variables;
    private String categoryName;
    
    /**
     * Held as JsonNode, so any JSON shape is accepted and kept unparsed.
     */
    private JsonNode messageTemplate;
    private JsonNode messageAnalytics;
    
    private Boolean requiresResponse;
    private Boolean storeResponse;
    private String responseCondition;

    @NotNull(message = "La fecha de programación es obligatoria")
    private LocalDateTime scheduledAt;
    
    // Recurrencia
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    
    private Long seriesId;
    private Long parentId;
    
    /**
     * Two separate recipient inputs; nothing in this class requires either one to be non-empty.
     */
    private List<String> recipients;
    private List<BulkRecipientDto> bulkRecipients;
}
