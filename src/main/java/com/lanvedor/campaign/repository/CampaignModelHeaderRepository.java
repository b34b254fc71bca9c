/*
 * Derived reactive queries over CampaignModelHeader documents; each paged finder has a count with
 * the same filter, so callers can compute totals for a page.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.documents.CampaignModelHeader;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.ReactiveMongoRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface  CampaignModelHeaderRepository extends ReactiveMongoRepository<CampaignModelHeader, String>{
    Flux<CampaignModelHeader> findByCreatedAtBetween(LocalDateTime start, LocalDateTime end, Pageable pageable);
    Mono<Long> countByCreatedAtBetween(LocalDateTime start, LocalDateTime end);
    /**
     * Id maps to the document _id; ids with no document are skipped, and an empty list matches
     * nothing.
     */
    Flux<CampaignModelHeader> findByIdIn(List<String> ids, Pageable pageable);
    Mono<Long> countByIdIn(List<String> ids);
}
