/*
 * Holds one scheduled campaign entry for a response: series identity, current campaign, recurrence
 * settings, history, missing timestamps, a sort timestamp and counters.
 */
package com.lanvedor.campaign.dto.scheduled;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, equals, hashCode, toString and a builder; the no-argument constructor
 * leaves every field null.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledCampaignResponseDTO {
    private String type;
    private String seriesId;
    private String seriesName;
    private LocalDateTime createdAt;
    private ScheduledCampaignDTO campaign;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime recurrenceEndDate;
    private List<ScheduledCampaignDTO> history;
    private List<LocalDateTime> missing;
    private LocalDateTime sortDate;
    private ScheduledCampaignStatsDTO stats;
}
