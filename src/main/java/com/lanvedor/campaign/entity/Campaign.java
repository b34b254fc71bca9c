package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.relational.core.mapping.InsertOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_campaign")
public class Campaign {

    @Id
    private Long id;

    private Long agentId;
    private Long templateCatalogId;
    private Long channelId;
    private String status;
    private String source;
    private String idempotencyKey;
    private String cancelReason;

    private boolean isScheduled;
    private Long seriesId;
    private Long parentId;

    /**
     * Boxed flags, so null is possible and distinct from false.
     */
    private Boolean requiresResponse;
    private Boolean storeResponse;
    private String responseCondition;

    private JsonNode messageTemplate;
    private JsonNode messageAnalytics;

    /**
     * The counters start at 0 because the repository increments them in SQL (sent_count + 1),
     * and saving the entity writes these values back.
     */
    private Integer totalMessages;
    /**
     * Unlike these counters, totalMessages above has no default and stays null until set.
     */
    @Builder.Default
    private Integer sentCount = 0;
    @Builder.Default
    private Integer deliveredCount = 0;
    @Builder.Default
    private Integer readCount = 0;
    @Builder.Default
    private Integer respondedCount = 0;
    @Builder.Default
    private Integer failedCount = 0;

    /**
     * Set in memory too: every save writes all columns, and a new campaign is saved twice (series
     * id). created_at is written on insert only.
     */
    @Builder.Default
    @InsertOnlyProperty
    private LocalDateTime createdAt = LocalDateTime.now();
    /**
     * updatedAt starts at now but, unlike createdAt, is written on every save.
     */
    @Builder.Default
    private LocalDateTime updatedAt = LocalDateTime.now();

    /** Recipients only travel with the campaign until its detail rows are written. */
    @Transient
    private List<String> recipients;

    /**
     * Transient fields are never written to t_campaign, so a campaign read back from the database
     * has them null.
     */
    @Transient
    private List<BulkRecipient> bulkRecipients;

    @Transient
    private List<RecipientStatus> recipientStatuses;

    /**
     * The schedule is kept in t_campaign_schedule, linked back through
     * CampaignSchedule.campaignId.
     */
    @Transient
    private CampaignSchedule schedule;
}
