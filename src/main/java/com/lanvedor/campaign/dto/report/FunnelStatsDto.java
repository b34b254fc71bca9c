package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Global funnel: totals per stage, each stage's rate over the total, and the conversion between
 * consecutive stages (percentages with one decimal).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FunnelStatsDto {
    private Long totalMessages;
    private Long totalSent;
    private Long totalDelivered;
    private Long totalRead;
    private Long totalResponded;
    private Long totalFailed;

    private Double sentRate;
    private Double deliveryRate;
    private Double readRate;
    private Double responseRate;
    private Double failureRate;

    /**
     * Example: 1000 total, 800 delivered and 200 read give deliveryRate 80.0 and
     * deliveryToReadConv 25.0.
     */
    private Double sentToDeliveryConv;
    private Double deliveryToReadConv;
    private Double readToResponseConv;
}
