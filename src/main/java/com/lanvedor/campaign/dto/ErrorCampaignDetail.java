package com.lanvedor.campaign.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Last failed message of a conversation (Mongo aggregation result over campaign_model).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorCampaignDetail {
    private String conversationId;
    private String messageError;
    /**
     * LocalDateTime has no zone, so the stored instant is read in the application's zone.
     */
    private LocalDateTime createdAt;
    private String messageStatus;
}
