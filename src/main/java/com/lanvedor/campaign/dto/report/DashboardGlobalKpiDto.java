/*
 * Holds dashboard-wide message counts by status, pending volume, campaigns executed and three rate
 * figures, with Lombok generating accessors, a builder and constructors; boxed types let any unset
 * field stay null.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardGlobalKpiDto {

    private Long totalProcessedMessages;
    private Long totalSentMessages;
    private Long totalDeliveredMessages;
    private Long totalReadMessages;
    private Long totalRespondedMessages;
    private Long totalFailedMessages;
    private Long totalPendingVolume;
    private Long totalCampaignsExecuted;
    /**
     * Nothing here derives or bounds these rates from the counts above; they hold whatever values
     * the builder or setters supply.
     */
    private Double globalSuccessRate;
    private Double globalReadRate;
    private Double globalResponseRate;

}
