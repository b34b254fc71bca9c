/*
 * Campaign view returned to clients, with counters, response settings, schedule, per-recipient
 * statuses and short summaries of the agent and template. @JsonInclude(NON_NULL) drops every null
 * field from the serialized JSON, so clients get only the values that were set. The two nested
 * classes are small summaries built through their Lombok builders.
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

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CampaignResponseDto {
    
    private Long id;
    private Long agentId;
    private Long templateCatalogId;
    private String status;
    private Integer totalMessages;
    private Integer sentCount;
    private Integer deliveredCount;
    private Integer readCount;
    private Integer respondedCount;
    private Integer failedCount;
    private LocalDateTime createdAt;
    /**
     * A primitive boolean is never null, so NON_NULL never omits it. Because Lombok names this
     * getter isScheduled(), Jackson writes the property as "scheduled".
     */
    private boolean isScheduled;
    
    private Long seriesId;
    private Long parentId;

    private Boolean requiresResponse;
    private Boolean storeResponse;
    private String responseCondition;
    
    private ScheduleResponseDto schedule;

    private String source;
    private JsonNode messageTemplateJson;
    private Long channelId;
    private List<RecipientStatusDto> recipientStatuses;

    private AgentDto agent;
    private TemplateCatalogDto messageTemplate;
    /**
     * Primitive like isScheduled, so it is always serialized and defaults to false when unset.
     */
    private boolean alreadyStarted;

    /**
     * Agent summary with builder, no-args and all-args constructors; null fields inside it are not
     * dropped by the outer NON_NULL.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AgentDto {
        private Long id;
        private String name;
        private String email;
    }

    /**
     * Template summary nested under messageTemplate, separate from the raw JSON held in
     * messageTemplateJson.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TemplateCatalogDto {
        private Long id;
        private String name;
        private String category;
    }
}
