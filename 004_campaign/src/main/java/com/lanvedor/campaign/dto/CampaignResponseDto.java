package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import java.time.LocalDateTime;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CampaignResponseDto {
    
    private Long id;
    private Long agentId;
    private Long templateCatalogId;
    private String status;
    private Integer totalMessages;
    private LocalDateTime createdAt;
    /**
     * Primitive, so it defaults to false and never counts as null for the exclusion rule.
     */
    private boolean isScheduled;
    
    private Long seriesId;
    private Long parentId;

    private Boolean requiresResponse;
    private Boolean storeResponse;
    private String responseCondition;
    
    private ScheduleResponseDto schedule;
}
