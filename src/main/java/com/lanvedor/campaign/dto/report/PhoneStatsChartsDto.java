package com.lanvedor.campaign.dto.report;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data for the phone statistics charts, with one list per chart.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PhoneStatsChartsDto {

    /**
     * Daily breakdown for the trend chart.
     */
    private List<PhoneStatsDailyDto> dailyTrend;

    /**
     * Distribution of messages by status.
     */
    private List<PhoneStatsDistributionDto> statusDistribution;
}
