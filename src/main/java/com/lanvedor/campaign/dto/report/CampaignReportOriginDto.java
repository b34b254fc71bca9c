/*
 * Carries a campaign report's origin as plain strings: agent, channel, sender phone, department,
 * template and source; Lombok generates accessors, builder and both constructors.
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
public class CampaignReportOriginDto {
    private String agentName;
    private String channel;
    private String senderPhone;
    private String department;
    private String templateName;
    private String templateCategory;
    private String source;
}
