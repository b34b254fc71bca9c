/*
 * Lombok data holder for scheduling a campaign: campaign data, a start time, recurrence settings,
 * a series name and a meta definition, with generated accessors and constructors.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledCampaignRequest {
   private CampaignDataRequest campaignData;
   private LocalDateTime scheduledAt;
   private String recurrenceType;
   private Integer recurrenceInterval;
   private LocalDateTime recurrenceEndDate;
   private String seriesName;
   private CampaignMetaDefinition metaDefinition;
   private String programerType;
}
