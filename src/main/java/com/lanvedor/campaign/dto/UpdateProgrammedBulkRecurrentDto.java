package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Edit of a recurrent bulk campaign; a non-empty recipients list replaces the pending recipients.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProgrammedBulkRecurrentDto {
    /**
     * Replace scheduledAt of the one-off form. Nothing here checks that endDate follows startDate.
     */
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private Long channelId;
    private List<BulkRecipientDto> recipients;
}
