package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message count per status (Mongo aggregation result over campaign_model).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportCampaignStatuses {
    private String messageStatus;
    /**
     * Boxed Long, so an aggregation row mapped without a count gives null.
     */
    private Long count;
}
