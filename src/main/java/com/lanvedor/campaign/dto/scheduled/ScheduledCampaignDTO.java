/*
 * Holds the data of one scheduled campaign run as a mutable object, created through Lombok's
 * builder or the no-args constructor plus setters, with equals, hashCode and toString built from
 * every field.
 */
package com.lanvedor.campaign.dto.scheduled;

import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.CampaignMetaDefinition;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * DTO para campañas programadas.
 */
@Data
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC, force = true)
@AllArgsConstructor
public class ScheduledCampaignDTO {
    private String id;
    private String seriesId;
    private String seriesName;
    private LocalDateTime scheduledAt;
    private String status;
    private String recurrenceType;
    /**
     * Boxed so the interval can stay null, where a primitive int would default to zero.
     */
    private Integer recurrenceInterval;
    private LocalDateTime recurrenceEndDate;
    private CampaignMetaDefinition metaDefinition;
    private CampaignDataRequest campaignData;
    private String campaignHeaderId;
    private LocalDateTime createdAt;
    private LocalDateTime processedAt;
    private String errorMessage;
}
