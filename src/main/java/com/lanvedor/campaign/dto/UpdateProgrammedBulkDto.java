package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Edit of a one-off bulk campaign; a non-empty recipients list replaces the pending recipients.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProgrammedBulkDto {
    private LocalDateTime scheduledAt;
    private Long channelId;
    /**
     * A null or empty list keeps the pending recipients, so this DTO cannot clear them all.
     */
    private List<BulkRecipientDto> recipients;
}
