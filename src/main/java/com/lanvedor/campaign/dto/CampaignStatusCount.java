package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of CampaignDetailRepository.countStatusByCampaignId: field names match the column aliases
 * "status" and "count".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignStatusCount {
    private String status;
    /**
     * Long to hold a COUNT result. The all-args constructor takes status, then count.
     */
    private Long count;
}
