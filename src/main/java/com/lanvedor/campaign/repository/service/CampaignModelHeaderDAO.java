/*
 * Thin service over CampaignModelHeaderRepository: it saves headers and offers paged lookups by
 * creation range or by id list. Each lookup has a matching count, so a caller can combine one page
 * with the total for the same filter.
 */
package com.lanvedor.campaign.repository.service;

import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.repository.CampaignModelHeaderRepository;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class CampaignModelHeaderDAO {
     private final CampaignModelHeaderRepository campaignModelHeaderRepository;

    /**
     * Inserts the header when it has no id; otherwise it replaces the stored document with that
     * id.
     */
    public Mono<CampaignModelHeader> save(CampaignModelHeader campaignModelHeder) {
        return campaignModelHeaderRepository.save(campaignModelHeder);
    }

    public Flux<CampaignModelHeader> findBetweenDatesCampaignHeader(LocalDateTime start, LocalDateTime end, Pageable pageable) {
        return campaignModelHeaderRepository.findByCreatedAtBetween(start, end, pageable);
    }

    public Mono<Long> countByCreatedAtBetweenCampaignHeader(LocalDateTime start, LocalDateTime end) {
        return campaignModelHeaderRepository.countByCreatedAtBetween(start, end);
    }

    /**
     * An empty ids list matches nothing; the count takes the same list, so the page and the total
     * agree.
     */
    public Flux<CampaignModelHeader> findByIdIn(List<String> ids, Pageable pageable) {
        return campaignModelHeaderRepository.findByIdIn(ids, pageable);
    }

    public Mono<Long> countByIdIn(List<String> ids) {
        return campaignModelHeaderRepository.countByIdIn(ids);
    }

}
