/*
 * Builder-enabled response with a phone's identity and its operating state: health, messaging
 * tier, daily limit, department id, last recorded error and timestamps.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * Full view of a business phone, without its credentials.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BusinessPhoneResponse {
    private Long id;
    private String name;
    private String description;
    private String phoneNumber;
    private String verifiedName;
    private String displayPhoneNumber;
    private String status;
    private String healthStatus;
    private String messagingLimitTier;
    /**
     * Boxed Integer, so a phone without a limit serializes as null rather than zero.
     */
    private Integer dailyLimit;
    private Long departmentId;
    private String lastErrorCode;
    private String lastErrorMessage;
    private LocalDateTime coolDownUntil;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
