/*
 * Reactive R2DBC access to agents in t_agent, which are soft-deleted via status 'DELETED'; every
 * query here excludes those rows. Username and email lookups are scoped to one business phone, so
 * the same username or email can resolve to different agents on different phones.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Agent;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface AgentRepository extends R2dbcRepository<Agent, Long> {

    /**
     * Matches only agents with no source. An agent stored with a source is reachable only through
     * findByPreferredUsernameAndSource, and that query never matches a null source, since source =
     * NULL is never true in SQL.
     */
    @Query("SELECT * FROM t_agent WHERE business_phone_id = :businessPhoneId AND preferred_username = :preferredUsername AND source IS NULL AND status <> 'DELETED'")
    Mono<Agent> findByPreferredUsername(Long businessPhoneId, String preferredUsername);

    @Query("SELECT * FROM t_agent WHERE business_phone_id = :businessPhoneId AND preferred_username = :preferredUsername AND source = :source AND status <> 'DELETED'")
    Mono<Agent> findByPreferredUsernameAndSource(Long businessPhoneId, String preferredUsername, String source);

    @Query("SELECT * FROM t_agent WHERE business_phone_id = :businessPhoneId AND email = :email AND status <> 'DELETED'")
    Mono<Agent> findByEmail(Long businessPhoneId, String email);

    @Query("SELECT * FROM t_agent WHERE id = :id AND status <> 'DELETED'")
    Mono<Agent> findByIdActive(Long id);

    @Query("SELECT COUNT(*) FROM t_agent WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    @Query("SELECT * FROM t_agent WHERE status <> 'DELETED'")
    Flux<Agent> findAllActive();

    @Query("SELECT * FROM t_agent WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Flux<Agent> findAllByBusinessPhoneId(Long businessPhoneId);

    /**
     * Zeroes both daily counters only for rows not yet reset today, so a second run on the same
     * day changes nothing. CURRENT_DATE is the database's date. The Mono<Void> drops the
     * affected-row count.
     */
    @Modifying
    @Query("UPDATE t_agent SET current_daily_individual = 0, current_daily_bulk = 0, last_reset_date = CURRENT_DATE WHERE status <> 'DELETED' AND (last_reset_date IS NULL OR last_reset_date < CURRENT_DATE)")
    Mono<Void> resetDailyQuotas();
}
