/*
 * Reads per-agent daily summary rows scoped to a business phone, with every query returning the
 * newest summary_date first.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.AgentDailySummary;

import java.time.LocalDate;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

@Repository
public interface AgentDailySummaryRepository extends R2dbcRepository<AgentDailySummary, Long> {

    @Query("SELECT * FROM t_agent_daily_summary WHERE agent_id = :agentId AND business_phone_id = :businessPhoneId ORDER BY summary_date DESC")
    Flux<AgentDailySummary> findByAgentId(Long agentId, Long businessPhoneId);

    /**
     * Both bounds are inclusive, so from equal to to returns that single day, and from after to
     * returns nothing. findByAgentId above likewise filters by business phone as well as agent.
     */
    @Query("SELECT * FROM t_agent_daily_summary WHERE agent_id = :agentId AND business_phone_id = :businessPhoneId AND summary_date >= :from AND summary_date <= :to ORDER BY summary_date DESC")
    Flux<AgentDailySummary> findByAgentIdAndDateRange(Long agentId, Long businessPhoneId, LocalDate from, LocalDate to);

    /**
     * Rows sharing a date are ordered by total_sent, highest first.
     */
    @Query("SELECT * FROM t_agent_daily_summary WHERE business_phone_id = :businessPhoneId ORDER BY summary_date DESC, total_sent DESC")
    Flux<AgentDailySummary> findAllByBusinessPhoneId(Long businessPhoneId);
}
