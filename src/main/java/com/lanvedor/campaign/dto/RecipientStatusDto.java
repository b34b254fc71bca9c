/*
 * Mutable per-phone status row with send time and an optional error code and description.
 */
package com.lanvedor.campaign.dto;

import lombok.Data;

import java.time.LocalDateTime;

@Data
public class RecipientStatusDto {
    private String phone;
    private String messageStatus;
    private LocalDateTime sentAt;
    private String errorCode;
    private String errorDescription;
}
