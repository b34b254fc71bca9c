/*
 * Looks up channel rows for listing, paging and counting, and every query except the inherited
 * CRUD methods excludes rows with status DELETED. Each paged finder has a matching count that uses
 * the same WHERE clause, so callers can compute totals. Value searches also match the linked
 * business phone number through a left join. The campaign-only variants additionally exclude
 * channels that have integration or CRM flow turned on.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Channel;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface ChannelRepository extends ReactiveCrudRepository<Channel, Long> {

    @Query("SELECT * FROM t_channel WHERE channel = :channel AND status <> 'DELETED'")
    Flux<Channel> findByChannel(String channel);

    /**
     * LIMIT 1 reduces several matching rows to one. With no ORDER BY, which of them is returned is
     * not fixed.
     */
    @Query("SELECT * FROM t_channel WHERE value = :value AND status <> 'DELETED' LIMIT 1")
    Mono<Channel> findOneByValue(String value);

    /**
     * Orders by descending id, so the most recently inserted channels come first.
     */
    @Query("SELECT * FROM t_channel WHERE status <> 'DELETED' ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findAllPaged(int limit, long offset);

    @Query("SELECT * FROM t_channel WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findAllPagedByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * A search value matches either the channel's own value or the number of its business phone.
     * The left join keeps channels that have no business phone, and those can still match on
     * value.
     */
    @Query("SELECT tc.* FROM t_channel tc " +
           "LEFT JOIN t_business_phone tbp ON tc.business_phone_id = tbp.id " +
           "WHERE (tc.value = :value OR tbp.phone_number = :value) AND tc.status <> 'DELETED' " +
           "ORDER BY tc.id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findByValuePaged(String value, int limit, long offset);

    /**
     * Uses the same join and filter as findByValuePaged, without paging, so the total agrees with
     * the pages it returns.
     */
    @Query("SELECT COUNT(tc.id) FROM t_channel tc " +
           "LEFT JOIN t_business_phone tbp ON tc.business_phone_id = tbp.id " +
           "WHERE (tc.value = :value OR tbp.phone_number = :value) AND tc.status <> 'DELETED'")
    Mono<Long> countByValue(String value);

    @Query("SELECT COUNT(*) FROM t_channel WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    @Query("SELECT COUNT(*) FROM t_channel WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<Long> countActiveByBusinessPhoneId(Long businessPhoneId);

    @Query("SELECT * FROM t_channel WHERE id = :id AND status <> 'DELETED'")
    Mono<Channel> findByIdActive(Long id);

    // Campaign-only channels: excludes channels with integration or CRM flow enabled.
    // integration_enabled / crm_flow_enabled IS NOT TRUE covers both NULL and false.
    @Query("SELECT * FROM t_channel WHERE business_phone_id = :businessPhoneId" +
           " AND status <> 'DELETED'" +
           " AND integration_enabled IS NOT TRUE" +
           " AND crm_flow_enabled IS NOT TRUE" +
           " ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findCampaignChannelsByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * Applies the same filter as findCampaignChannelsByBusinessPhoneId, so its count matches what
     * that finder pages through.
     */
    @Query("SELECT COUNT(*) FROM t_channel WHERE business_phone_id = :businessPhoneId" +
           " AND status <> 'DELETED'" +
           " AND integration_enabled IS NOT TRUE" +
           " AND crm_flow_enabled IS NOT TRUE")
    Mono<Long> countCampaignChannelsByBusinessPhoneId(Long businessPhoneId);
}
