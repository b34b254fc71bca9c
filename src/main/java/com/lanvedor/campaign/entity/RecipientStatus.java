package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Send result of one recipient, copied from its CampaignDetail into the campaign response.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RecipientStatus {
    private String phone;
    /**
     * Only status, send time and error are copied; delivery and read times stay on CampaignDetail.
     */
    private String messageStatus;
    private LocalDateTime sentAt;
    private String errorCode;
    private String errorDescription;
}
