/*
 * Service that forwards existence checks, lookups and saves of StateConversation documents, keyed
 * by conversationId, to StateConversationRepository.
 */
package com.lanvedor.campaign.repository.service;

import com.lanvedor.campaign.documents.StateConversation;
import com.lanvedor.campaign.repository.StateConversationRepository;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ConversationDAO {
    private final StateConversationRepository stateConversationRepository;


    /**
     * Emits true or false, never empty, so callers can branch without switchIfEmpty.
     */
    public Mono<Boolean> existsByConversationId(String conversationId) {
        return stateConversationRepository.existsByConversationId(conversationId);
    }

    /**
     * Completes empty when no state exists for the conversation.
     */
    public Mono<StateConversation> findByConversationId(String conversationId) {
        return stateConversationRepository.findByConversationId(conversationId);
    }

    public Mono<StateConversation> save(StateConversation stateConversation) {
        return stateConversationRepository.save(stateConversation);
    }
}
