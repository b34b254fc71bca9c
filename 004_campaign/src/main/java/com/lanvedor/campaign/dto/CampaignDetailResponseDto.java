/*
 * Holds one campaign message's status, recipient phone, lifecycle timestamps, reply text and error
 * details; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.lanvedor.campaign.dto;

import java.time.LocalDateTime;
import lombok.Data;

/**
 * DTO de respuesta para un detalle específico de campaña.
 */
@Data
public class CampaignDetailResponseDto {
    
    private String messageStatus;
    private String recipientPhone;
    /**
     * Each lifecycle timestamp is a LocalDateTime, so it carries no time zone or offset.
     */
    private LocalDateTime sentAt;
    private LocalDateTime deliveredAt;
    private LocalDateTime readAt;
    private LocalDateTime respondedAt;
    private String responseMessage;
    private String errorCode;
    private String errorDescription;
}
