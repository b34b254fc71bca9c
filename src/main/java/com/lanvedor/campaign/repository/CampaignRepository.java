/*
 * Reactive PostgreSQL access to campaign rows, returning Flux for row sets and Mono for single
 * rows, counts and writes. Nearly every query drops rows whose status is 'DELETED', so a deleted
 * campaign behaves as absent without being removed. Callers page lists by pairing a COUNT query
 * with a LIMIT/OFFSET query that uses the same filters. The increment methods update delivery
 * counters and updated_at in place, and the stuck-processing lookup reads that same updated_at.
 * The report queries share one optional-filter pattern in which a null argument turns off its
 * condition, and they differ in how they join schedules and aggregate.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.AgentChannelBreakdownDto;
import com.lanvedor.campaign.dto.report.CampaignReportHeaderRow;
import com.lanvedor.campaign.dto.report.DailyStatsDto;
import com.lanvedor.campaign.dto.report.DashboardGlobalKpiDto;
import com.lanvedor.campaign.dto.report.DashboardTrafficMixDto;
import com.lanvedor.campaign.dto.report.ScheduledLeadTimeDto;
import com.lanvedor.campaign.dto.report.ScheduledOperationalHealthDto;
import com.lanvedor.campaign.dto.report.ScheduledProjectionDto;
import com.lanvedor.campaign.dto.report.ScheduledRecurrenceFatigueDto;
import com.lanvedor.campaign.dto.report.ScheduledTimingInsightDto;
import com.lanvedor.campaign.entity.Campaign;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring Data builds the implementation at runtime, so each annotated method runs its native SQL
 * with parameters bound by name. The inherited CRUD methods such as findById and findAll add no
 * status condition and so also return DELETED rows; findByIdActive and findAllActive are the
 * versions that skip them.
 */
@Repository
public interface CampaignRepository extends ReactiveCrudRepository<Campaign, Long> {
    /**
     * The extra DELETED check means a call with status 'DELETED' always returns an empty Flux,
     * because no row can satisfy both conditions.
     */
    @Query("SELECT * FROM t_campaign WHERE status = :status AND status <> 'DELETED'")
    Flux<Campaign> findByStatus(String status);
    
    /**
     * Matches both rows that point to the series through series_id and the row whose own id equals
     * seriesId, so the series root appears alongside its members. Results run newest first by
     * created_at.
     */
    @Query("SELECT * FROM t_campaign WHERE (series_id = :seriesId OR id = :seriesId) AND status <> 'DELETED' ORDER BY created_at DESC")
    Flux<Campaign> findBySeriesId(Long seriesId);

    /**
     * Returns every non-deleted campaign of the agent with no ordering or paging, so the whole set
     * streams at once.
     */
    @Query("SELECT * FROM t_campaign WHERE agent_id = :agentId AND status <> 'DELETED'")
    Flux<Campaign> findByAgentId(Long agentId);

    /**
     * The phone link exists only through the template catalog, so the inner join leaves out
     * campaigns that have no template_catalog_id. This count matches the rows that
     * findByBusinessPhoneIdPaged pages through.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED'")
    Mono<Long> countByBusinessPhoneId(Long businessPhoneId);

    /**
     * The caller passes a raw offset rather than a page number; for example, limit 20 with offset
     * 40 yields the 41st to 60th newest campaigns. Pair it with countActive for the total, since
     * both apply the same DELETED filter.
     */
    @Query("SELECT * FROM t_campaign WHERE status <> 'DELETED' ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findAllPaged(int limit, long offset);

    /**
     * Same join and filter as countByBusinessPhoneId, ordered newest first, so that count gives
     * the total for these pages.
     */
    @Query("SELECT c.* FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' ORDER BY c.created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByBusinessPhoneIdPaged(Long businessPhoneId, int limit, long offset);

    /**
     * A campaign counts as pending-scheduled when is_scheduled is true and its status is none of
     * SENT, COMPLETED or DELETED. The paged list of the same set is
     * findByBusinessPhoneIdScheduledPaged.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' AND c.is_scheduled = true AND c.status NOT IN ('SENT', 'COMPLETED')")
    Mono<Long> countByBusinessPhoneIdScheduled(Long businessPhoneId);

    /**
     * The CAST lets PostgreSQL type the parameter for the IS NULL test, so a null templateName
     * disables the name filter. Otherwise it matches a case-insensitive substring, so "promo"
     * matches a template named "Summer PROMO". Any % or _ inside templateName acts as a LIKE
     * wildcard.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' AND c.is_scheduled = true AND c.status NOT IN ('SENT', 'COMPLETED') AND (CAST(:templateName AS TEXT) IS NULL OR LOWER(tc.name) LIKE LOWER(CONCAT('%', :templateName, '%')))")
    Mono<Long> countByBusinessPhoneIdScheduledFiltered(Long businessPhoneId, String templateName);

    /**
     * Lists the same rows that countByBusinessPhoneIdScheduled counts, newest first, one page at a
     * time.
     */
    @Query("SELECT c.* FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' AND c.is_scheduled = true AND c.status NOT IN ('SENT', 'COMPLETED') ORDER BY c.created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByBusinessPhoneIdScheduledPaged(Long businessPhoneId, int limit, long offset);

    /**
     * Same optional substring filter as countByBusinessPhoneIdScheduledFiltered, so passing the
     * same templateName to both keeps the total and the pages consistent.
     */
    @Query("SELECT c.* FROM t_campaign c JOIN t_template_catalog tc ON c.template_catalog_id = tc.id WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' AND c.is_scheduled = true AND c.status NOT IN ('SENT', 'COMPLETED') AND (CAST(:templateName AS TEXT) IS NULL OR LOWER(tc.name) LIKE LOWER(CONCAT('%', :templateName, '%'))) ORDER BY c.created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByBusinessPhoneIdScheduledPagedFiltered(Long businessPhoneId, String templateName, int limit, long offset);

    /**
     * BETWEEN includes both ends, so a campaign created exactly at start or end is counted.
     */
    @Query("SELECT COUNT(*) FROM t_campaign WHERE created_at BETWEEN :start AND :end AND status <> 'DELETED'")
    Mono<Long> countByCreatedAtBetween(java.time.LocalDateTime start, java.time.LocalDateTime end);

    /**
     * Uses the same inclusive window and DELETED filter as countByCreatedAtBetween, so that count
     * gives the total for these pages.
     */
    @Query("SELECT * FROM t_campaign WHERE created_at BETWEEN :start AND :end AND status <> 'DELETED' ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByCreatedAtBetweenPaged(java.time.LocalDateTime start, java.time.LocalDateTime end, int limit, long offset);

    /**
     * Total for findAllPaged.
     */
    @Query("SELECT COUNT(*) FROM t_campaign WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    /**
     * Returns an empty Mono both for an unknown id and for a row marked DELETED, so callers cannot
     * tell those two cases apart.
     */
    @Query("SELECT * FROM t_campaign WHERE id = :id AND status <> 'DELETED'")
    Mono<Campaign> findByIdActive(Long id);

    /**
     * Streams every non-deleted campaign unpaged and unordered.
     */
    @Query("SELECT * FROM t_campaign WHERE status <> 'DELETED'")
    Flux<Campaign> findAllActive();
    
    /**
     * Adds one to a single counter inside the message_analytics jsonb column. A null column is
     * treated as an empty object and a missing key as 0, and the || merge then overwrites that key
     * with the new value. For example, {"read":2} with key "read" becomes {"read":3}, and a null
     * column becomes {"read":1}. If the stored value is not integer text, the ::int cast raises an
     * error and the update fails.
     */
    @Query("UPDATE t_campaign SET message_analytics = COALESCE(message_analytics, '{}'::jsonb) || jsonb_build_object(:key, COALESCE((message_analytics ->> :key)::int, 0) + 1) WHERE id = :campaignId")
    Mono<Void> incrementMetadata(@Param("campaignId") Long campaignId, @Param("key") String key);

    /**
     * The increment happens in the database in a single UPDATE, so concurrent callbacks for one
     * campaign each add one with no read-modify-write race. Bumping updated_at here keeps the
     * campaign out of findStuckProcessing while sends continue.
     */
    @Modifying
    @Query("UPDATE t_campaign SET sent_count = sent_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementSentCount(Long campaignId);

    /**
     * Same atomic single-row increment as incrementSentCount, applied to the delivered counter. An
     * unknown id updates no row and still completes empty.
     */
    @Modifying
    @Query("UPDATE t_campaign SET delivered_count = delivered_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementDeliveredCount(Long campaignId);

    /**
     * Same atomic increment, applied to the read counter, and it also refreshes updated_at.
     */
    @Modifying
    @Query("UPDATE t_campaign SET read_count = read_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementReadCount(Long campaignId);

    /**
     * Same atomic increment, applied to the responded counter, and it also refreshes updated_at.
     */
    @Modifying
    @Query("UPDATE t_campaign SET responded_count = responded_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementRespondedCount(Long campaignId);

    /**
     * Same atomic increment, applied to the failed counter. The report queries subtract
     * failed_count together with sent_count to compute pending volume.
     */
    @Modifying
    @Query("UPDATE t_campaign SET failed_count = failed_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementFailedCount(Long campaignId);

    /**
     * Adds up total_messages for one phone over the whole calendar day of scheduledAt, because
     * DATE() drops the time on both sides. Only ACTIVE schedule rows of campaigns not yet SENT,
     * DELETED or ERROR count. The join yields one row per schedule, so a campaign with two active
     * schedules that day is summed twice. COALESCE returns 0 instead of null when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(c.total_messages), 0) FROM t_campaign c " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE tc.business_phone_id = :businessPhoneId " +
           "  AND DATE(cs.scheduled_at) = DATE(:scheduledAt) " +
           "  AND cs.status = 'ACTIVE' " +
           "  AND c.status NOT IN ('SENT', 'DELETED', 'ERROR')")
    Mono<Long> sumScheduledMessagesForPhoneOnDate(Long businessPhoneId, java.time.LocalDateTime scheduledAt);

    /**
     * Returns an empty Mono when no non-deleted campaign holds the key. A DELETED campaign with
     * the same key is ignored, so the key can be looked up again after deletion.
     */
    @Query("SELECT * FROM t_campaign WHERE idempotency_key = :idempotencyKey AND status <> 'DELETED'")
    Mono<Campaign> findByIdempotencyKey(String idempotencyKey);

    /**
     * Finds PROCESSING campaigns whose updated_at is older than threshold. Each increment method
     * refreshes updated_at, so a campaign that is still getting counter updates keeps leaving this
     * result.
     */
    @Query("SELECT * FROM t_campaign WHERE status = 'PROCESSING' AND updated_at < :threshold AND status <> 'DELETED'")
    Flux<Campaign> findStuckProcessing(java.time.LocalDateTime threshold);

    /**
     * Counts joined schedule rows rather than distinct campaigns, keeping only ACTIVE schedules on
     * targetDate and campaigns not CANCELLED or DELETED. A campaign with two active schedules that
     * day counts twice.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c " +
           "JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.agent_id = :agentId " +
           "  AND DATE(cs.scheduled_at) = :targetDate " +
           "  AND c.is_scheduled = true " +
           "  AND c.status != 'CANCELLED' AND c.status != 'DELETED' " +
           "  AND cs.status = 'ACTIVE'")
    Mono<Long> countAllScheduledByAgentOnDate(Long agentId, java.time.LocalDate targetDate);

    /**
     * Bulk means total_messages greater than 1. Together with
     * countIndividualScheduledByAgentOnDate this splits the set of countAllScheduledByAgentOnDate,
     * except for rows whose total_messages is null, which fall in neither part.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c " +
           "JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.agent_id = :agentId " +
           "  AND DATE(cs.scheduled_at) = :targetDate " +
           "  AND c.is_scheduled = true " +
           "  AND c.total_messages > 1 " +
           "  AND c.status != 'CANCELLED' AND c.status != 'DELETED' " +
           "  AND cs.status = 'ACTIVE'")
    Mono<Long> countBulkScheduledByAgentOnDate(Long agentId, java.time.LocalDate targetDate);

    /**
     * Individual means total_messages of 0 or 1; all other conditions match
     * countBulkScheduledByAgentOnDate.
     */
    @Query("SELECT COUNT(*) FROM t_campaign c " +
           "JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.agent_id = :agentId " +
           "  AND DATE(cs.scheduled_at) = :targetDate " +
           "  AND c.is_scheduled = true " +
           "  AND c.total_messages <= 1 " +
           "  AND c.status != 'CANCELLED' AND c.status != 'DELETED' " +
           "  AND cs.status = 'ACTIVE'")
    Mono<Long> countIndividualScheduledByAgentOnDate(Long agentId, java.time.LocalDate targetDate);

    /**
     * Yields one row per channel per creation day for the agent, holding the summed messages and
     * the number of campaigns. A null from or to leaves that side of the date range open. The
     * inner join on t_channel leaves out campaigns without a channel. Rows come newest day first
     * and, within a day, by largest volume.
     */
    @Query("SELECT ch.id AS channel_id, ch.channel AS channel_name, DATE(c.created_at) AS summary_date, "
            + "COALESCE(SUM(c.total_messages), 0) AS total_messages, COUNT(c.id) AS campaign_count "
            + "FROM t_campaign c JOIN t_channel ch ON ch.id = c.channel_id "
            + "WHERE c.agent_id = :agentId AND c.status <> 'DELETED' "
            + "AND (CAST(:from AS DATE) IS NULL OR DATE(c.created_at) >= :from) "
            + "AND (CAST(:to AS DATE) IS NULL OR DATE(c.created_at) <= :to) "
            + "GROUP BY ch.id, ch.channel, DATE(c.created_at) "
            + "ORDER BY summary_date DESC, total_messages DESC")
    Flux<AgentChannelBreakdownDto> findChannelBreakdownByAgent(Long agentId, LocalDate from, LocalDate to);

    // ── Business Intelligence Reports Queries ───────────────────────────────────────
    
    @Query("SELECT " +
           "COALESCE(SUM(c.total_messages),   0) AS total_processed_messages, " +
           "COALESCE(SUM(c.sent_count),       0) AS total_sent_messages, " +
           "COALESCE(SUM(c.delivered_count),  0) AS total_delivered_messages, " +
           "COALESCE(SUM(c.read_count),       0) AS total_read_messages, " +
           "COALESCE(SUM(c.responded_count),  0) AS total_responded_messages, " +
           "COALESCE(SUM(c.failed_count),     0) AS total_failed_messages, " +
           "COALESCE(SUM(GREATEST(c.total_messages - c.sent_count - c.failed_count, 0)), 0) AS total_pending_volume, " +
           "COUNT(c.id) AS total_campaigns_executed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)")
    Mono<DashboardGlobalKpiDto> getGlobalDashboardKpis(
            LocalDateTime startDate, 
            LocalDateTime endDate,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Puts each campaign into one of four labels by scheduled flag and size, then sums messages
     * per label, so "count" is message volume, not campaign count. For example, a scheduled
     * campaign of 500 messages adds 500 to 'Masivo Programado'. A null is_scheduled matches none
     * of the first three branches and lands in the ELSE label. GROUP BY 1 groups by the CASE
     * result, and only labels that occur are returned.
     */
    @Query("SELECT " +
           "CASE " +
           "  WHEN c.is_scheduled = true AND c.total_messages > 1 THEN 'Masivo Programado' " +
           "  WHEN c.is_scheduled = true AND c.total_messages <= 1 THEN 'Individual Programado' " +
           "  WHEN c.is_scheduled = false AND c.total_messages > 1 THEN 'Masivo Instantáneo' " +
           "  ELSE 'Individual Instantáneo' " +
           "END AS category, " +
           "COALESCE(SUM(c.total_messages), 0) AS \"count\" " +
           "FROM t_campaign c " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "GROUP BY 1")
    Flux<com.lanvedor.campaign.dto.report.DashboardTrafficMixDto> getDashboardTrafficMix(
            LocalDateTime startDate, 
            LocalDateTime endDate,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Yields one detail row per campaign and schedule. LEFT JOINs keep campaigns that lack an
     * agent, channel, template, phone, department or schedule, with nulls in those columns. The
     * agent label falls back from name to email to 'Sin asignar'. A campaign with several schedule
     * rows appears once for each. When canal is given, campaigns with no channel drop out because
     * their comparison is null.
     */
    @Query("SELECT " +
           "c.id AS campaign_id, " +
           "c.created_at, " +
           "c.total_messages, " +
           "c.sent_count, " +
           "c.delivered_count, " +
           "c.read_count, " +
           "c.responded_count, " +
           "c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category, " +
           "c.source, " +
           "c.series_id, " +
           "c.parent_id, " +
           "cs.recurrence_type, " +
           "cs.recurrence_interval, " +
           "cs.start_date, " +
           "cs.end_date, " +
           "cs.status AS schedule_status " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeaders(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Same columns and joins as getCampaignReportHeaders, but the phone filter is required: a null
     * phoneNumber makes the equality null and returns no rows. It matches on bp.phone_number,
     * while the sender_phone output shows display_phone_number.
     */
    @Query("SELECT " +
           "c.id AS campaign_id, " +
           "c.created_at, " +
           "c.total_messages, " +
           "c.sent_count, " +
           "c.delivered_count, " +
           "c.read_count, " +
           "c.responded_count, " +
           "c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category, " +
           "c.source, " +
           "c.series_id, " +
           "c.parent_id, " +
           "cs.recurrence_type, " +
           "cs.recurrence_interval, " +
           "cs.start_date, " +
           "cs.end_date, " +
           "cs.status AS schedule_status " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND bp.phone_number = :phoneNumber " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeadersByPhone(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String phoneNumber,
            Boolean isScheduled,
            String source
    );

    /**
     * A null departmentName or the value 'all' turns off the department filter. The LATERAL
     * subquery returns at most one schedule row and ON true keeps campaigns that have none, so
     * each campaign adds exactly one row and the sums are not multiplied. Pending volume is
     * clamped per campaign: total 100, sent 70, failed 10 gives 20, while sent plus failed above
     * total gives 0 rather than a negative number.
     */
    @Query("SELECT " +
           "COALESCE(SUM(c.total_messages),   0) AS total_processed_messages, " +
           "COALESCE(SUM(c.sent_count),       0) AS total_sent_messages, " +
           "COALESCE(SUM(c.delivered_count),  0) AS total_delivered_messages, " +
           "COALESCE(SUM(c.read_count),       0) AS total_read_messages, " +
           "COALESCE(SUM(c.responded_count),  0) AS total_responded_messages, " +
           "COALESCE(SUM(c.failed_count),     0) AS total_failed_messages, " +
           "COALESCE(SUM(GREATEST(c.total_messages - c.sent_count - c.failed_count, 0)), 0) AS total_pending_volume, " +
           "COUNT(c.id) AS total_campaigns_executed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN LATERAL (SELECT s.id FROM t_campaign_schedule s WHERE s.campaign_id = c.id LIMIT 1) cs ON true " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)")
    Mono<DashboardGlobalKpiDto> getGlobalDashboardKpisFiltered(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Same four labels and message-volume sums as getDashboardTrafficMix, with the department and
     * phone filters added. The one-row LATERAL schedule join keeps each campaign's messages
     * counted once.
     */
    @Query("SELECT " +
           "CASE " +
           "  WHEN c.is_scheduled = true AND c.total_messages > 1 THEN 'Masivo Programado' " +
           "  WHEN c.is_scheduled = true AND c.total_messages <= 1 THEN 'Individual Programado' " +
           "  WHEN c.is_scheduled = false AND c.total_messages > 1 THEN 'Masivo Instantáneo' " +
           "  ELSE 'Individual Instantáneo' " +
           "END AS category, " +
           "COALESCE(SUM(c.total_messages), 0) AS \"count\" " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN LATERAL (SELECT s.id FROM t_campaign_schedule s WHERE s.campaign_id = c.id LIMIT 1) cs ON true " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "GROUP BY 1")
    Flux<com.lanvedor.campaign.dto.report.DashboardTrafficMixDto> getDashboardTrafficMixFiltered(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Yields one row per creation day that has matching campaigns, oldest first; days with no
     * campaigns are absent rather than zero. Rates are percentages rounded to one decimal: 45
     * delivered of 60 messages gives 75.0. The CASE guard returns 0 when a day's message total is
     * zero or null, so it never divides by zero.
     */
    @Query("SELECT " +
           "DATE(c.created_at) AS stat_date, " +
           "COUNT(c.id) AS campaigns_created, " +
           "COALESCE(SUM(c.total_messages),  0) AS total_messages, " +
           "COALESCE(SUM(c.sent_count),      0) AS sent_count, " +
           "COALESCE(SUM(c.delivered_count), 0) AS delivered_count, " +
           "COALESCE(SUM(c.read_count),      0) AS read_count, " +
           "COALESCE(SUM(c.responded_count), 0) AS responded_count, " +
           "COALESCE(SUM(c.failed_count),    0) AS failed_count, " +
           "CASE WHEN COALESCE(SUM(c.total_messages),0) > 0 " +
           "  THEN ROUND(COALESCE(SUM(c.delivered_count),0)*100.0/SUM(c.total_messages),1) ELSE 0 END AS delivery_rate, " +
           "CASE WHEN COALESCE(SUM(c.total_messages),0) > 0 " +
           "  THEN ROUND(COALESCE(SUM(c.read_count),0)*100.0/SUM(c.total_messages),1) ELSE 0 END AS read_rate " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN LATERAL (SELECT s.id FROM t_campaign_schedule s WHERE s.campaign_id = c.id LIMIT 1) cs ON true " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "GROUP BY DATE(c.created_at) " +
           "ORDER BY DATE(c.created_at) ASC")
    Flux<DailyStatsDto> getDailyStatsFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Returns raw funnel totals with the same filters and one-row-per-campaign join as
     * getGlobalDashboardKpisFiltered, mapped into the FunnelRawRow type declared in
     * ReportViewRepository. No rates are computed here, and each sum falls back to 0 when nothing
     * matches.
     */
    @Query("SELECT " +
           "COALESCE(SUM(c.total_messages),   0) AS total_messages, " +
           "COALESCE(SUM(c.sent_count),       0) AS total_sent, " +
           "COALESCE(SUM(c.delivered_count),  0) AS total_delivered, " +
           "COALESCE(SUM(c.read_count),       0) AS total_read, " +
           "COALESCE(SUM(c.responded_count),  0) AS total_responded, " +
           "COALESCE(SUM(c.failed_count),     0) AS total_failed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN LATERAL (SELECT s.id FROM t_campaign_schedule s WHERE s.campaign_id = c.id LIMIT 1) cs ON true " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)")
    Mono<ReportViewRepository.FunnelRawRow> getGlobalFunnelRawFiltered(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source
    );

    /**
     * Applies the full filter set of the aggregate queries, but it joins t_campaign_schedule
     * directly instead of through LATERAL. A campaign therefore yields one row per schedule, which
     * lets each schedule's recurrence fields be reported.
     */
    @Query("SELECT " +
           "c.id AS campaign_id, " +
           "c.created_at, " +
           "c.total_messages, " +
           "c.sent_count, " +
           "c.delivered_count, " +
           "c.read_count, " +
           "c.responded_count, " +
           "c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category, " +
           "c.source, " +
           "c.series_id, " +
           "c.parent_id, " +
           "cs.recurrence_type, " +
           "cs.recurrence_interval, " +
           "cs.start_date, " +
           "cs.end_date, " +
           "cs.status AS schedule_status " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "AND c.status <> 'DELETED' " +
           "AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled) " +
           "AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeadersFiltered(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String departmentName,
            String phoneNumber,
            String canal,
            Boolean isScheduled,
            String source
    );

    // ── Scheduled Campaigns ROI Reporting Queries ───────────────────────────────────────

    @Query("SELECT " +
           "  CAST(EXTRACT(HOUR FROM c.created_at) AS INTEGER) AS hour_of_day, " +
           "  CAST(EXTRACT(DOW FROM c.created_at) AS INTEGER) AS day_of_week, " +
           "  CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.read_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS read_rate, " +
           "  CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.responded_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS response_rate, " +
           "  CASE WHEN SUM(c.total_messages) > 0 THEN ROUND((SUM(c.delivered_count) * 100.0) / SUM(c.total_messages), 1) ELSE 0 END AS efficiency " +
           "FROM t_campaign c " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE c.is_scheduled = true " +
           "  AND c.status <> 'DELETED' " +
           "  AND (:startDate IS NULL OR c.created_at >= :startDate) " +
           "  AND (:endDate IS NULL OR c.created_at <= :endDate) " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "GROUP BY EXTRACT(HOUR FROM c.created_at), EXTRACT(DOW FROM c.created_at)")
    Flux<ScheduledTimingInsightDto> getScheduledTimingInsights(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName, 
            String phoneNumber, 
            String source
    );

    /**
     * Projects load forward from now: only ACTIVE schedule rows whose scheduled_at is at or after
     * the database's CURRENT_TIMESTAMP count, summed per day. Load is messages scaled against
     * 10000 and capped at 100: 2500 messages gives 25.0 and 15000 gives 100.0. The result changes
     * with the time the query runs, and days with nothing scheduled are absent.
     */
    @Query("SELECT " +
           "  DATE(cs.scheduled_at) AS projection_date, " +
           "  COALESCE(SUM(c.total_messages), 0) AS pending_messages, " +
           "  LEAST(ROUND((COALESCE(SUM(c.total_messages), 0) * 100.0) / 10000.0, 1), 100.0) AS estimated_load_percentage " +
           "FROM t_campaign_schedule cs " +
           "JOIN t_campaign c ON cs.campaign_id = c.id " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE cs.status = 'ACTIVE' " +
           "  AND cs.scheduled_at >= CURRENT_TIMESTAMP " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "GROUP BY DATE(cs.scheduled_at) " +
           "ORDER BY DATE(cs.scheduled_at) ASC")
    Flux<ScheduledProjectionDto> getScheduledProjections(
            String departmentName, 
            String phoneNumber, 
            String source
    );

    /**
     * Lag is the seconds from scheduled_at to created_at, with negative values clamped to 0. A
     * campaign without a schedule row gives a null lag, which AVG skips. Health is 100 minus the
     * cancellation rate: 6 cancelled of 40 counted rows gives a rate of 15.0 and health of 85.0.
     * An empty set gives rate 0 and health 100.0. COUNT runs over joined schedule rows, so a
     * campaign with several schedules counts more than once.
     */
    @Query("SELECT " +
           "  COALESCE(AVG(GREATEST(EXTRACT(EPOCH FROM (c.created_at - cs.scheduled_at)), 0)), 0) AS avg_processing_lag_seconds, " +
           "  CASE WHEN COUNT(c.id) > 0 THEN ROUND((COUNT(CASE WHEN c.status = 'CANCELLED' THEN 1 END) * 100.0) / COUNT(c.id), 1) ELSE 0 END AS cancellation_rate, " +
           "  COUNT(c.id) AS total_scheduled, " +
           "  CASE WHEN COUNT(c.id) > 0 THEN 100.0 - ROUND((COUNT(CASE WHEN c.status = 'CANCELLED' THEN 1 END) * 100.0) / COUNT(c.id), 1) ELSE 100.0 END AS health_score " +
           "FROM t_campaign c " +
           "LEFT JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE c.is_scheduled = true " +
           "  AND c.status <> 'DELETED' " +
           "  AND (:startDate IS NULL OR c.created_at >= :startDate) " +
           "  AND (:endDate IS NULL OR c.created_at <= :endDate) " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:source AS TEXT) IS NULL OR c.source = :source)")
    Mono<ScheduledOperationalHealthDto> getScheduledOperationalHealth(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName, 
            String phoneNumber, 
            String source
    );

    /**
     * Numbers each series' campaigns by created_at, but only among the rows that pass the filters.
     * Occurrence 1 is therefore the earliest campaign inside the window, not necessarily the first
     * of the series. Campaigns whose own series_id is null are left out even when others point at
     * their id. Read rate is then pooled per occurrence position: with three four-campaign series,
     * each of positions 1 to 4 combines three campaigns.
     */
    @Query("WITH ranked_campaigns AS ( " +
           "    SELECT " +
           "        c.series_id, " +
           "        ROW_NUMBER() OVER(PARTITION BY c.series_id ORDER BY c.created_at) AS occurrence_number, " +
           "        c.read_count, " +
           "        c.total_messages " +
           "    FROM t_campaign c " +
           "    JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "    JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "    LEFT JOIN t_department d ON bp.department_id = d.id " +
           "    WHERE c.is_scheduled = true " +
           "      AND c.status <> 'DELETED' " +
           "      AND c.series_id IS NOT NULL " +
           "      AND (:startDate IS NULL OR c.created_at >= :startDate) " +
           "      AND (:endDate IS NULL OR c.created_at <= :endDate) " +
           "      AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "      AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "      AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           ") " +
           "SELECT " +
           "    CAST(occurrence_number AS INTEGER) AS occurrence_number, " +
           "    CASE WHEN SUM(total_messages) > 0 THEN ROUND((SUM(read_count) * 100.0) / SUM(total_messages), 1) ELSE 0 END AS read_rate " +
           "FROM ranked_campaigns " +
           "GROUP BY occurrence_number " +
           "ORDER BY occurrence_number ASC")
    Flux<ScheduledRecurrenceFatigueDto> getScheduledRecurrenceFatigue(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName, 
            String phoneNumber, 
            String source
    );

    /**
     * Lead time is the hours from schedule creation to its scheduled time: created 09:00 for 12:30
     * gives 3.5, which is '1h-6h'. The CASE takes the first match, so exactly 6.0 goes to '1h-6h',
     * exactly 24.0 goes to '6h-24h', and negative values go to '< 1h'. A null lead time matches no
     * comparison and falls to '> 24h'. Empty brackets are absent, and with no ORDER BY the row
     * order is unspecified.
     */
    @Query("WITH lead_times AS ( " +
           "    SELECT " +
           "        c.id, " +
           "        c.read_count, " +
           "        c.total_messages, " +
           "        EXTRACT(EPOCH FROM (cs.scheduled_at - cs.created_at)) / 3600.0 AS lead_time_hours " +
           "    FROM t_campaign c " +
           "    JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "    JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "    JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "    LEFT JOIN t_department d ON bp.department_id = d.id " +
           "    WHERE c.is_scheduled = true " +
           "      AND c.status <> 'DELETED' " +
           "      AND (:startDate IS NULL OR c.created_at >= :startDate) " +
           "      AND (:endDate IS NULL OR c.created_at <= :endDate) " +
           "      AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "      AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "      AND (CAST(:source AS TEXT) IS NULL OR c.source = :source) " +
           "), " +
           "bracketed AS ( " +
           "    SELECT " +
           "        read_count, " +
           "        total_messages, " +
           "        CASE " +
           "            WHEN lead_time_hours < 1.0 THEN '< 1h' " +
           "            WHEN lead_time_hours BETWEEN 1.0 AND 6.0 THEN '1h-6h' " +
           "            WHEN lead_time_hours BETWEEN 6.0 AND 24.0 THEN '6h-24h' " +
           "            ELSE '> 24h' " +
           "        END AS lead_time_range " +
           "    FROM lead_times " +
           "), " +
           "lead_counts AS ( " +
           "    SELECT " +
           "        lead_time_range, " +
           "        COUNT(*) AS campaign_count, " +
           "        CASE WHEN SUM(total_messages) > 0 THEN ROUND((SUM(read_count) * 100.0) / SUM(total_messages), 1) ELSE 0 END AS avg_read_rate " +
           "    FROM bracketed " +
           "    GROUP BY lead_time_range " +
           ") " +
           "SELECT " +
           "    lead_time_range, " +
           "    campaign_count, " +
           "    avg_read_rate " +
           "FROM lead_counts")
    Flux<ScheduledLeadTimeDto> getScheduledLeadTimeAnalysis(
            LocalDateTime startDate, 
            LocalDateTime endDate, 
            String departmentName, 
            String phoneNumber, 
            String source
    );
}
