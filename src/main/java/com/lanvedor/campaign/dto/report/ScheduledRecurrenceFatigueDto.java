/*
 * Holds report figures for one execution of a recurring series: read and response rates and a
 * fatigue index, stored as given without any calculation.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledRecurrenceFatigueDto {

    private Long     seriesId;
    private String   templateName;
    private Integer  occurrenceNumber;   // 1st, 2nd, 3rd execution etc.
    private Double   readRate;
    private Double   responseRate;
    private Double   fatigueIndex;
}
