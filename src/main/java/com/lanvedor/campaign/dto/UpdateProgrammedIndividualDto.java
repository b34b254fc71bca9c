package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Edit of a one-off individual campaign; null fields are left unchanged.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProgrammedIndividualDto {
    private LocalDateTime scheduledAt;
    private Long channelId;
    /**
     * No format check here. A null phone keeps the current recipient.
     */
    private String phone;
    private Map<String, String> variables;
}
