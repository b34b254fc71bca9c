/*
 * Holds a campaign's start time and end date; Lombok supplies a builder, both constructors and
 * accessors.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignScheduleDto {
    private LocalDateTime scheduledAt;
    private LocalDateTime endDate;
}
