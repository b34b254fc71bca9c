/*
 * Records one campaign message's delivery: status, recipient, a timestamp per stage, reply text
 * and error details.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.Data;

import java.time.LocalDateTime;

@Data
public class CampaignDetailResponseDto {
    private String messageStatus;
    private String recipientPhone;
    private LocalDateTime sentAt;
    private LocalDateTime deliveredAt;
    private LocalDateTime readAt;
    private LocalDateTime respondedAt;
    private String responseMessage;
    private String errorCode;
    private String errorDescription;
    /**
     * Kept as an untyped Jackson tree, so content of any shape maps in.
     */
    private JsonNode messageContent;
}
