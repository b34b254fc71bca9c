package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One slice of the status distribution chart of PhoneStatsChartsDto.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PhoneStatsDistributionDto {
    /**
     * label is the display text and status the raw value, so group by status.
     */
    private String label;
    private String status;
    private Long count;
    private Double percentage;
}
