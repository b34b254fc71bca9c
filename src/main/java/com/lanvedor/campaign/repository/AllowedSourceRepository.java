/*
 * Reactive R2DBC access to whitelisted sources in t_source_whitelist.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.AllowedSource;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface AllowedSourceRepository extends R2dbcRepository<AllowedSource, Long> {

    /**
     * Requires status to be exactly 'ACTIVE', while the other two queries only exclude 'DELETED'.
     * A row in any other status is therefore listed but not matched by name.
     */
    @Query("SELECT * FROM t_source_whitelist WHERE name = :name AND status = 'ACTIVE'")
    Mono<AllowedSource> findActiveByName(String name);

    @Query("SELECT * FROM t_source_whitelist WHERE status <> 'DELETED'")
    Flux<AllowedSource> findAllActive();

    @Query("SELECT * FROM t_source_whitelist WHERE id = :id AND status <> 'DELETED'")
    Mono<AllowedSource> findByIdActive(Long id);
}
