package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of CampaignRepository.getDashboardTrafficMix (aliases category and "count"); the percentage
 * is filled in by the service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardTrafficMixDto {
    private String category;
    private Long count;
    /**
     * Null until the service fills it. A row straight from the query has only category and count.
     */
    private Double percentage;
}
