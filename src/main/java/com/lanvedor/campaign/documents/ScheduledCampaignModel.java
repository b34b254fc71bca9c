/*
 * Maps a campaign scheduled for a set time to the scheduled_campaigns MongoDB collection, indexed
 * on scheduledAt. Lombok generates the accessors and the no-argument and all-argument
 * constructors.
 */
package com.lanvedor.campaign.documents;

import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.CampaignMetaDefinition;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Document(collection = "scheduled_campaigns")
public class ScheduledCampaignModel {

    @Id
    private String id;

    private String seriesId;
    private String type;

    private CampaignDataRequest campaignData;
    @Indexed
    private LocalDateTime scheduledAt;
    private String campaignHeaderId;

    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime processedAt;
    private String errorMessage;

    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime recurrenceEndDate;

    private String seriesName;
    private Integer originalScheduledDay;

    private CampaignMetaDefinition metaDefinition;


    /**
     * Gives a new entry a random UUID id, PENDING status and a createdAt of now; all other fields
     * stay null until set.
     */
    public ScheduledCampaignModel(CampaignDataRequest campaignData, LocalDateTime scheduledAt) {
        this.id = UUID.randomUUID().toString();
        this.campaignData = campaignData;
        this.scheduledAt = scheduledAt;
        this.status = "PENDING";
        this.createdAt = LocalDateTime.now();
    }

    /**
     * True only when campaignData and its list both exist and the list holds at least two entries;
     * a missing or single-entry list gives false.
     */
    public boolean getMasive() {
        return campaignData != null
                && campaignData.getListCamping() != null
                && campaignData.getListCamping().size() > 1;
    }


    /**
     * The match ignores case, so "recurring" also yields "recurrent"; a null type yields "single".
     */
    public String getProgramerType() {
        return "RECURRING".equalsIgnoreCase(this.type) ? "recurrent" : "single";
    }
}
