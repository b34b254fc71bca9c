/*
 * Reads stored flow responses, paged and counted per flow or listed per contact and business
 * phone, newest first.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.FlowResponse;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface FlowResponseRepository extends ReactiveCrudRepository<FlowResponse, Long> {

    @Query("SELECT * FROM t_flow_response WHERE flow_id = :flowId ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<FlowResponse> findAllPagedByFlowId(Long flowId, int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_flow_response WHERE flow_id = :flowId")
    Mono<Long> countByFlowId(Long flowId);

    /**
     * Not paged. It returns every response from that contact to that business phone, newest first.
     */
    @Query("SELECT * FROM t_flow_response WHERE contact_phone = :contactPhone AND business_phone_id = :businessPhoneId ORDER BY created_at DESC")
    Flux<FlowResponse> findAllByContactPhoneAndBusinessPhoneId(String contactPhone, Long businessPhoneId);
}
