/*
 * Reads flow definitions, each found by its meta flow id, by id, or paged and counted per business
 * phone. Default lookups skip rows with status DELETED, while the variants that take a status
 * match that status exactly. save and deleteById are redeclared only to add non-null annotations,
 * and their behavior stays inherited.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Flow;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface FlowRepository extends ReactiveCrudRepository<Flow, Long> {

    @Query("SELECT * FROM t_flow WHERE meta_flow_id = :metaFlowId AND status <> 'DELETED' LIMIT 1")
    Mono<Flow> findByMetaFlowId(String metaFlowId);

    @Query("SELECT * FROM t_flow WHERE id = :id AND status <> 'DELETED'")
    Mono<Flow> findByIdActive(Long id);

    @Query("SELECT * FROM t_flow WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<Flow> findAllPagedByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * Status is matched exactly, so unlike the default paging query, passing DELETED returns
     * deleted flows.
     */
    @Query("SELECT * FROM t_flow WHERE business_phone_id = :businessPhoneId AND status = :status ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<Flow> findAllPagedByBusinessPhoneIdAndStatus(Long businessPhoneId, String status, int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_flow WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<Long> countByBusinessPhoneId(Long businessPhoneId);

    /**
     * Counts with the same exact-status filter as the paging query above, so the two agree.
     */
    @Query("SELECT COUNT(*) FROM t_flow WHERE business_phone_id = :businessPhoneId AND status = :status")
    Mono<Long> countByBusinessPhoneIdAndStatus(Long businessPhoneId, String status);

    @Override
    @NonNull <S extends Flow> Mono<S> save(@NonNull S flow);

    @Override
    @NonNull Mono<Void> deleteById(@NonNull Long id);
}
