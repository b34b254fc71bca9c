/*
 * Error detail for one recipient: a code, its description and a timestamp, built through the
 * Lombok builder.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignReportErrorDto {
    private String code;
    private String description;
    private LocalDateTime timestamp;
}
