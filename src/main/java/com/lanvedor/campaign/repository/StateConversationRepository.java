/*
 * Derived reactive queries that look up StateConversation documents by conversationId; the exists
 * query emits true or false rather than completing empty.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.StateConversation;

import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Mono;

public interface StateConversationRepository extends ReactiveMongoRepository<StateConversation, String> {
    Mono<StateConversation> findByConversationId(String conversationId);
    Mono<Boolean> existsByConversationId(String conversationId);
}
