/*
 * Holds a campaign report's message counts per status, built through Lombok's builder or
 * constructors.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignReportSummaryDto {
    /**
     * Boxed Integers, so an unset count is null, not zero.
     */
    private Integer total;
    private Integer sent;
    private Integer delivered;
    private Integer read;
    private Integer responded;
    private Integer failed;
}
