/*
 * Holds one timestamp per message stage, from sending through failure, with Lombok generating
 * accessors, equals, hashCode, toString, both constructors and a builder.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Timeline dos principais eventos da campanha
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CampaignReportTimelineDto {
    private LocalDateTime sentAt;
    private LocalDateTime deliveredAt;
    private LocalDateTime readAt;
    private LocalDateTime respondedAt;
    private LocalDateTime failedAt;
}
