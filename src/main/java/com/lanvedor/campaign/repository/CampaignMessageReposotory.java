/*
 * Spring Data derives a reactive MongoDB query for CampaignModel documents from each method name,
 * so renaming a method or a property it names changes the query it runs.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.CampaignModel;

import java.time.LocalDateTime;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignMessageReposotory extends ReactiveMongoRepository<CampaignModel, String> {
    Mono<CampaignModel> findByMessageId(String messageId);

    Flux<CampaignModel> findByCampaignHeaderId(String campaignHeaderId, Pageable pageable);

    Mono<Long> countByCampaignHeaderId(String campaignHeaderId);

    /**
     * The get prefix derives the same query as find; with no Pageable, every matching document is
     * streamed.
     */
    Flux<CampaignModel> getByCampaignHeaderId(String campaignHeaderId);

    /**
     * Sorts by createdAt descending and keeps only the first, so it emits the newest match or
     * completes empty.
     */
    Mono<CampaignModel> findFirstByConversationIdAndCanalOrderByCreatedAtDesc(String conversationId, String canal);

    Flux<CampaignModel> findByConversationIdAndCreatedAtBetween(String conversationId, LocalDateTime from, LocalDateTime to, Pageable pageable);

    Mono<Long> countByConversationIdAndCreatedAtBetween(String conversationId, LocalDateTime from, LocalDateTime to);

    Flux<CampaignModel> findByConversationIdAndCreatedAtBetween(String conversationId, LocalDateTime from, LocalDateTime to);
}
