package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recipient of a campaign and the WhatsApp message sent to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_campaign_detail")
public class CampaignDetail {

    @Id
    private Long id;

    private Long campaignId;
    /**
     * clientId is an Integer, matching Client's Integer id, while the other ids here are Long.
     */
    private Integer clientId;
    private String recipientPhone;

    /** Meta's message id (wamid), set once the message is sent. */
    private String messageId;
    private String messageStatus;
    private JsonNode messageContent;
    private JsonNode contexto;

    /**
     * Each timestamp is nullable and written separately, so the set of filled ones is not
     * constrained here.
     */
    private LocalDateTime sentAt;
    private LocalDateTime deliveredAt;
    private LocalDateTime readAt;
    private LocalDateTime respondedAt;
    private LocalDateTime failedAt;

    private String responseMessage;
    private JsonNode responseRawPayload;
    /**
     * Stored as a String, while WebhookEventDto.Error.code is an Integer, so a conversion is
     * needed when copying it.
     */
    private String errorCode;
    private String errorDescription;

    /** Set in memory too, since every save writes all columns. */
    @Builder.Default
    private LocalDateTime updatedAt = LocalDateTime.now();
}
