/*
 * Lombok data holder that pairs update-campaign data with a scheduled time and recurrence
 * settings, with generated accessors, equality and both constructors.
 */
package com.lanvedor.campaign.data.AutomationCampaign.ACUpdate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ACUpdateScheduledCampaignRequest {
    private ACUpdateCampaignDataRequest campaignData;
    private LocalDateTime scheduledAt;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime recurrenceEndDate;
    private String seriesName;
    private String programerType;
}
