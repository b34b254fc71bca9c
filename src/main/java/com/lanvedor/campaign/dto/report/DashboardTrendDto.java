/*
 * Carries one dated point of a dashboard trend, pairing message and campaign totals with a
 * LocalDate; Lombok supplies accessors, builder and constructors.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardTrendDto {

    private LocalDate date;

    private Long totalMessages;

    private Long totalCampaigns;

}
