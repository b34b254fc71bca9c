/*
 * Holds report figures for one hour-of-day and weekday slot: message counts plus read and response
 * rates.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors, both constructors and a builder; every field is boxed, so any may be
 * null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledTimingInsightDto {

    private Integer hourOfDay;      // 0-23
    private Integer dayOfWeek;
    private Long    totalSent;
    private Long    totalRead;
    private Long    totalResponded;
    private Double  readRate;
    private Double  responseRate;
}
