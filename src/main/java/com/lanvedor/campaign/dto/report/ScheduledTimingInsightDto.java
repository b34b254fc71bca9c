package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO for scheduled timing insight.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledTimingInsightDto {

    /** Hour of day of the scheduled time. */
    private Integer hourOfDay;

    /** Day of week of the scheduled time. */
    private Integer dayOfWeek;

    /** Read rate at this scheduled time. */
    private Double readRate;

    /** Response rate at this scheduled time. */
    private Double responseRate;

    /** Efficiency score. */
    private Integer efficiency;
}
