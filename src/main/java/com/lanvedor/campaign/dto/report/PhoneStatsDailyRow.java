/*
 * Holds per-date count columns under suffixed names, without a builder; Lombok's all-args
 * constructor takes its parameters in field declaration order.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PhoneStatsDailyRow {

    private LocalDate trendDate;
    private Long sentCount;
    private Long deliveredCount;
    private Long readCount;
    private Long respondedCount;
    private Long failedCount;
}
