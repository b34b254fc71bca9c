package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recipient of a campaign report; error is null unless the send failed with an error code.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignReportDetailDto {
    private String recipient;
    /**
     * clientId is Integer, while the other ids in these reports are Long.
     */
    private Integer clientId;
    private String status;
    private CampaignReportTimelineDto timeline;
    private CampaignReportErrorDto error;
}
