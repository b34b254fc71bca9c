/*
 * Declares saving a conversation history record and reading a nick by idPlatform.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.documents.HistoryConversation;

import reactor.core.publisher.Mono;

public interface HistoryConversationService {

    Mono<String> getNickByIdPlatform(String idPlatform);
    Mono<Void> save(HistoryConversation historyConversation);
}
