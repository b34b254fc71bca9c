/*
 * Maps t_campaign_schedule. It records when a campaign runs (scheduledAt), how it repeats, between
 * which dates, and the schedule's state. Campaign carries one only as a transient field, so it is
 * saved in its own table, linked by campaignId.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.InsertOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_campaign_schedule")
public class CampaignSchedule {

    @Id
    private Long id;

    private Long campaignId;
    private LocalDateTime scheduledAt;

    /** NONE for a one-off send; otherwise the repeat unit, with recurrenceInterval. */
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime startDate;
    private LocalDateTime endDate;

    /** ACTIVE, PAUSED, PROCESSING, ... */
    private String status;

    /**
     * Written on insert only, so later saves keep the first creation time.
     */
    @Builder.Default
    @InsertOnlyProperty
    private LocalDateTime createdAt = LocalDateTime.now();
    @Builder.Default
    private LocalDateTime updatedAt = LocalDateTime.now();
}
