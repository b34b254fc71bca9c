/*
 * Turns one status entry of a webhook event into a MessageStatusHistory row, returning null for a
 * null status.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.webhook.WebhookEventDto;
import com.lanvedor.campaign.entity.MessageStatusHistory;

import java.time.LocalDateTime;

import org.springframework.stereotype.Component;

@Component
public class WebhookMapper {

    public MessageStatusHistory toHistoryEntity(WebhookEventDto.Status status) {
        if (status == null) return null;
        // Only the first error is kept, and its code is turned into text with String.valueOf, so
        // code 100 becomes "100". With no errors, both error fields are null. createdAt is the
        // time of mapping, not a timestamp taken from the event.
        return MessageStatusHistory.builder()
                .messageId(status.getId())
                .status(status.getStatus())
                .errorCode(status.getErrors() != null && !status.getErrors().isEmpty() 
                        ? String.valueOf(status.getErrors().get(0).getCode()) : null)
                .errorDescription(status.getErrors() != null && !status.getErrors().isEmpty() 
                        ? status.getErrors().get(0).getMessage() : null)
                .createdAt(LocalDateTime.now())
                .build();
    }
}
