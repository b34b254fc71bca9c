/*
 * Groups one phone number's statistics over a from/to time window, nesting a totals object and a
 * charts object; Lombok generates accessors and builder.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PhoneStatsDto {

    private String phoneNumber;
    private LocalDateTime from;
    private LocalDateTime to;
    private PhoneStatsTotalsDto totals;
    private PhoneStatsChartsDto charts;
}
