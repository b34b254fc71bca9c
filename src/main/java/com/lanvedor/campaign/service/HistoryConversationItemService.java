/*
 * Declares saving a conversation history item and date-bounded reports over items, with dates
 * passed as strings, plus a message lookup by metaId.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.documents.HistoryConversationItem;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface HistoryConversationItemService {
    Mono<Void> save(HistoryConversationItem historyConversationItem);
    Flux<Map<String, Object>> getMessagesCountByDay(String startDate, String endDate);
    Mono<Map<String, Object>> getReportInformationConversations(String startDate, String endDate);
    Mono<String> getMessageByMetaId(String metaId);
}
