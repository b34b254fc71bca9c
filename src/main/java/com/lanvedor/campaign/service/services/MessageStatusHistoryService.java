/*
 * Declares storage of message status history: saving one entry, streaming the entries for a
 * message id, and a Boolean existence check per message id and status.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.MessageStatusHistory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MessageStatusHistoryService {
    Mono<MessageStatusHistory> save(MessageStatusHistory history);
    Flux<MessageStatusHistory> findByMessageId(String messageId);
    Mono<Boolean> existsByMessageIdAndStatus(String messageId, String status);
}
