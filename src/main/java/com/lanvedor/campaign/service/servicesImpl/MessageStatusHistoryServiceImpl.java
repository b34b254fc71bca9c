/*
 * Saves and reads status-change history records for messages, passing each call straight to the
 * repository. Only save adds behavior: it logs the status and message id first, and logs any
 * failure without swallowing it.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.MessageStatusHistory;
import com.lanvedor.campaign.repository.MessageStatusHistoryRepository;
import com.lanvedor.campaign.service.services.MessageStatusHistoryService;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class MessageStatusHistoryServiceImpl implements MessageStatusHistoryService {

    private static final Logger log = LoggerFactory.getLogger(MessageStatusHistoryServiceImpl.class);

    private final MessageStatusHistoryRepository repository;

    @Override
    public Mono<MessageStatusHistory> save(MessageStatusHistory history) {
        log.info("📊 [STATS] Guardando historial de estado: {} para mensaje {}", history.getStatus(), history.getMessageId());
        return repository.save(history)
                .doOnError(e -> log.error("❌ [STATS] Error salvando historial para {}: {}", history.getMessageId(), e.getMessage()));
    }

    @Override
    public Flux<MessageStatusHistory> findByMessageId(String messageId) {
        return repository.findByMessageId(messageId);
    }

    @Override
    public Mono<Boolean> existsByMessageIdAndStatus(String messageId, String status) {
        // The repository answers whether a record with this exact message id and status pair is
        // already stored.
        return repository.existsByMessageIdAndStatus(messageId, status);
    }
}
