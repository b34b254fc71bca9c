/*
 * Holds the query for messages of one conversation: a zero-based page and size, the conversation
 * id, and an optional date range.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.format.annotation.DateTimeFormat;

import java.time.LocalDateTime;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignSearchByConversationRequest {
    private int page;
    private int size;
    private String conversationId;
    /**
     * Binds request values written as ISO-8601 date-times without a zone, since the target is a
     * LocalDateTime.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime startDate;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private LocalDateTime endDate;
}
