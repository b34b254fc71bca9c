/*
 * Reactive access to t_campaign: a paged listing and a count over a created_at window, lookup by
 * id, and a three-column projection for CSV export.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.campaign.CsvCampaignDTO;
import com.lanvedor.campaign.entity.TCampaign;

import java.time.LocalDateTime;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignRepository extends R2dbcRepository<TCampaign, Long> {
    /**
     * Between is inclusive at both ends; countByCreatedAtBetween with the same bounds gives the
     * total for paging.
     */
    Flux<TCampaign> findByCreatedAtBetween(LocalDateTime start, LocalDateTime end, Pageable pageable);
    Mono<Long> countByCreatedAtBetween(LocalDateTime start, LocalDateTime end);

    @Override
    Mono<TCampaign> findById(Long id);

    @Query("SELECT tc.user_name, tc.category_name, tc.channel_code FROM t_campaign tc WHERE tc.id = :id")
    Mono<CsvCampaignDTO> findCsvCampaignById(Long id);

}
