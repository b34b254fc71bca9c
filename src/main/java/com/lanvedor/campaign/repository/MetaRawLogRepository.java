/*
 * Stores and reads raw Meta log rows through Spring Data queries derived from method names.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.MetaRawLog;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

@Repository
public interface MetaRawLogRepository extends ReactiveCrudRepository<MetaRawLog, Long> {
    /**
     * An empty Flux results when nothing matches.
     */
    Flux<MetaRawLog> findByCampaignId(Long campaignId);
    Flux<MetaRawLog> findByWamid(String wamid);
}
