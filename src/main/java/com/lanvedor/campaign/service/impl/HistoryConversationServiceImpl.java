/*
 * Keeps one HistoryConversation per platform id: save looks the record up by idPlatform and either
 * updates the stored copy or inserts the given object. getNickByIdPlatform reads the stored nick
 * back, falling back to "User". save logs and swallows errors, so callers always see an empty
 * completion.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.documents.HistoryConversation;
import com.lanvedor.campaign.repository.HistoryConversationRepository;
import com.lanvedor.campaign.service.HistoryConversationService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class HistoryConversationServiceImpl implements HistoryConversationService{

    private static final Logger log = LoggerFactory.getLogger(HistoryConversationServiceImpl.class);


    private final HistoryConversationRepository historyConversationRepository;


    public HistoryConversationServiceImpl(
            final HistoryConversationRepository historyConversationRepository
    ){
        this.historyConversationRepository = historyConversationRepository;
    }


    @Override
    public Mono<Void> save(final HistoryConversation historyConversation) {
        return historyConversationRepository.findByIdPlatform(historyConversation.getIdPlatform())
                .flatMap(existingConversation -> {
                    // Actualizar nick solo si no es null ni "User"
                    if (historyConversation.getNick() != null && !historyConversation.getNick().equalsIgnoreCase("User")) {
                        existingConversation.setNick(historyConversation.getNick());
                    }

                    // A null incoming platform resets the stored value to "whatsapp" rather than
                    // keeping the old one.
                    if (historyConversation.getPlatform() == null) {
                        existingConversation.setPlatform("whatsapp");
                    } else {
                        existingConversation.setPlatform(historyConversation.getPlatform());
                    }
                    // Only the update path sets updatedAt; a new record is saved exactly as passed
                    // in.
                    existingConversation.setUpdatedAt(LocalDateTime.now());

                    // Guarda la conversación actualizada
                    return historyConversationRepository.save(existingConversation);
                })
                // Si no existe, crea una nueva
                .switchIfEmpty(historyConversationRepository.save(historyConversation))
                .doOnSuccess(response -> log.info("HistoryConversation saved or updated: {}", response))
                .then()
                .onErrorResume(error -> {
                    log.error("Error saving or updating HistoryConversation: {}", error.getMessage());
                    // Callers such as HistoryConversationItemServiceImpl.save therefore cannot
                    // detect a failed write.
                    return Mono.empty();
                });
    }

    @Override
    public Mono<String> getNickByIdPlatform(final String idPlatform) {
        // A missing record yields "User", the same placeholder that save refuses to store as a
        // nick.
        return historyConversationRepository.findByIdPlatform(idPlatform)
                .map(HistoryConversation::getNick)
                .defaultIfEmpty("User");
    }
}
