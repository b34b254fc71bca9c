/*
 * Carries the JSON body for creating a campaign: channel and template identity, template
 * variables, response-handling flags, optional scheduling and recurrence fields, and recipients.
 * Lombok's @Data generates accessors, equals, hashCode and toString; only the two annotated fields
 * carry Bean Validation constraints, checked only where validation is invoked.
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

    // Template Variables (e.g. { "1": "John", "2": "Doe" })
    private Map<String, String> variables;

    private String categoryName;
    private JsonNode messageTemplate;
    private JsonNode messageAnalytics;
    private Boolean requiresResponse;
    private Boolean storeResponse;
    private String responseCondition;

    // Scheduling Fields
    private LocalDateTime scheduledAt;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private Long seriesId;
    private Long parentId;

    // Either list of phone numbers for the same variables, or a complex list
    private List<String> recipients;
    private List<BulkRecipientDto> bulkRecipients;
}
