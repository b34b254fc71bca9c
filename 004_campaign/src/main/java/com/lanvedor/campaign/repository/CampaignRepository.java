/*
 * Reads and updates campaign rows in PostgreSQL through reactive Spring Data R2DBC, and builds the
 * aggregate figures that dashboards and reports read. Every query here excludes campaigns with
 * status DELETED, so soft-deleted rows never reach lookups, counts, sums or report lines. The
 * atomic counter updates are the write side: each one adds one to a stored tally, and the KPI,
 * funnel, trend and report queries later sum those same columns over a creation-date window. Most
 * report queries share one filter pattern: a null parameter turns that filter off, and a set value
 * narrows the rows. Campaigns reach their phone and department through the template catalog.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.report.CampaignReportHeaderRow;
import com.lanvedor.campaign.dto.report.DailyStatsDto;
import com.lanvedor.campaign.dto.report.DashboardGlobalKpiDto;
import com.lanvedor.campaign.dto.report.DashboardTrafficMixDto;
import com.lanvedor.campaign.dto.report.DashboardTrendDto;
import com.lanvedor.campaign.dto.report.PhoneStatsDailyRow;
import com.lanvedor.campaign.dto.report.PhoneStatsTotalsRow;
import com.lanvedor.campaign.entity.Campaign;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring generates the implementation. The inherited findById and findAll still return DELETED
 * rows, so callers that must hide them use the Active variants declared here.
 */
@Repository
public interface CampaignRepository extends ReactiveCrudRepository<Campaign, Long> {

    /**
     * Passing "DELETED" as the status always gives an empty Flux, because the second condition
     * rules out the only rows the first would match.
     */
    @Query("SELECT * FROM t_campaign WHERE status = :status AND status <> 'DELETED'")
    Flux<Campaign> findByStatus(String status);

    /**
     * Returns every non-deleted campaign of one agent, unpaged and in whatever order the database
     * yields.
     */
    @Query("SELECT * FROM t_campaign WHERE agent_id = :agentId AND status <> 'DELETED'")
    Flux<Campaign> findByAgentId(Long agentId);

    // Cuenta campañas no eliminadas de un teléfono
    @Query("SELECT COUNT(*) FROM t_campaign c " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED'")
    Mono<Long> countByBusinessPhoneId(Long businessPhoneId);

    /**
     * The offset is the number of rows to skip, not a page index, so page 2 with a page size of 20
     * needs offset 40. Rows come newest first by created_at.
     */
    @Query("SELECT * FROM t_campaign WHERE status <> 'DELETED' ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findAllPaged(int limit, long offset);

    /**
     * An inner join, so a campaign with no template catalog row, or whose template has a different
     * business phone, is never returned. It pages the same way as findAllPaged, and
     * countByBusinessPhoneId uses the same join and filter to give the matching total.
     */
    @Query("SELECT c.* FROM t_campaign c " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "WHERE tc.business_phone_id = :businessPhoneId AND c.status <> 'DELETED' " +
           "ORDER BY c.created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByBusinessPhoneIdPaged(Long businessPhoneId, int limit, long offset);

    /**
     * BETWEEN includes both ends, so a campaign created exactly at end is counted. This gives the
     * total that matches the rows of findByCreatedAtBetweenPaged for the same window.
     */
    @Query("SELECT COUNT(*) FROM t_campaign WHERE created_at BETWEEN :start AND :end AND status <> 'DELETED'")
    Mono<Long> countByCreatedAtBetween(LocalDateTime start, LocalDateTime end);

    /**
     * Uses the same inclusive window and DELETED exclusion as countByCreatedAtBetween, so the
     * count and the pages agree. Paging follows the offset rule of findAllPaged.
     */
    @Query("SELECT * FROM t_campaign WHERE created_at BETWEEN :start AND :end AND status <> 'DELETED' " +
           "ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<Campaign> findByCreatedAtBetweenPaged(LocalDateTime start, LocalDateTime end, int limit, long offset);

    /**
     * Counts all rows whose status is anything but DELETED, so it is the total that matches
     * findAllPaged and findAllActive.
     */
    @Query("SELECT COUNT(*) FROM t_campaign WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    /**
     * Emits empty, not an error, both when the id is absent and when the row is soft-deleted, so
     * callers cannot tell those two cases apart.
     */
    @Query("SELECT * FROM t_campaign WHERE id = :id AND status <> 'DELETED'")
    Mono<Campaign> findByIdActive(Long id);

    @Query("SELECT * FROM t_campaign WHERE status <> 'DELETED'")
    Flux<Campaign> findAllActive();

    /**
     * Adds one to a counter stored under key in the message_analytics jsonb column. A null column
     * starts as an empty object, and a missing key reads as 0. The || merge replaces any existing
     * value for that key. For example, {"a":2} with key "a" becomes {"a":3}, while key "b" gives
     * {"a":2,"b":1}. A stored value that cannot be cast to int makes the statement fail. Unlike
     * the counter methods below, this one leaves updated_at unchanged.
     */
    @Query("UPDATE t_campaign SET message_analytics = COALESCE(message_analytics, '{}'::jsonb) || jsonb_build_object(:key, COALESCE((message_analytics ->> :key)::int, 0) + 1) WHERE id = :campaignId")
    Mono<Void> incrementMetadata(@Param("campaignId") Long campaignId, @Param("key") String key);

    /**
     * A single UPDATE that adds to the stored value, so concurrent calls for the same campaign
     * each count and none is lost. An unknown id updates no row and the Mono just completes.
     * Setting updated_at also resets the clock that findStuckProcessing checks.
     */
    @Modifying
    @Query("UPDATE t_campaign SET sent_count = sent_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementSentCount(Long campaignId);

    /**
     * Follows the same single-statement increment as incrementSentCount. Its value feeds
     * delivered_count in the dashboard sums and the delivery_rate of getDailyStatsFiltered.
     */
    @Modifying
    @Query("UPDATE t_campaign SET delivered_count = delivered_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementDeliveredCount(Long campaignId);

    /**
     * Works like incrementSentCount. The read_count it raises is the numerator of read_rate in
     * getDailyStatsFiltered.
     */
    @Modifying
    @Query("UPDATE t_campaign SET read_count = read_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementReadCount(Long campaignId);

    /**
     * Works like incrementSentCount and bumps updated_at as well. Responses are only summed in
     * reports, never used in a rate.
     */
    @Modifying
    @Query("UPDATE t_campaign SET responded_count = responded_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementRespondedCount(Long campaignId);

    /**
     * Works like incrementSentCount. failed_count is also subtracted when the KPI queries compute
     * pending volume.
     */
    @Modifying
    @Query("UPDATE t_campaign SET failed_count = failed_count + 1, updated_at = CURRENT_TIMESTAMP WHERE id = :campaignId")
    Mono<Void> incrementFailedCount(Long campaignId);

    /**
     * Sums total_messages of the phone's campaigns that have an ACTIVE schedule on the same
     * calendar day as scheduledAt. DATE() drops the time, so any time on that day matches.
     * Campaigns already SENT, ERROR or DELETED are left out. The join counts a campaign once for
     * each matching schedule row, so two ACTIVE schedules on that day add its total twice. With no
     * match, SUM is null and COALESCE gives 0.
     */
    @Query("SELECT COALESCE(SUM(c.total_messages), 0) FROM t_campaign c " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "JOIN t_campaign_schedule cs ON cs.campaign_id = c.id " +
           "WHERE tc.business_phone_id = :businessPhoneId " +
           "  AND DATE(cs.scheduled_at) = DATE(:scheduledAt) " +
           "  AND cs.status = 'ACTIVE' " +
           "  AND c.status NOT IN ('SENT', 'DELETED', 'ERROR')")
    Mono<Long> sumScheduledMessagesForPhoneOnDate(Long businessPhoneId, LocalDateTime scheduledAt);

    /**
     * Matches campaigns still PROCESSING whose last update is older than threshold. Every
     * increment method refreshes updated_at, so a campaign that is still recording sends keeps
     * dropping out of this result.
     */
    @Query("SELECT * FROM t_campaign WHERE status = 'PROCESSING' AND updated_at < :threshold AND status <> 'DELETED'")
    Flux<Campaign> findStuckProcessing(LocalDateTime threshold);

    /**
     * Without GROUP BY this always returns exactly one row: with no matching campaigns the sums
     * are coalesced to 0 and the count is 0. Pending volume is clamped per campaign before
     * summing, so totals of 100 with 70 sent and 40 failed give max(-10, 0) = 0 rather than
     * reducing the total. The CAST lets a null canal bind with a type. Once canal is set,
     * campaigns with no channel row are dropped, because LOWER(null) never equals it.
     */
    @Query("SELECT " +
           "  COALESCE(SUM(c.total_messages),   0) AS total_processed_messages, " +
           "  COALESCE(SUM(c.sent_count),       0) AS total_sent_messages, " +
           "  COALESCE(SUM(c.delivered_count),  0) AS total_delivered_messages, " +
           "  COALESCE(SUM(c.read_count),       0) AS total_read_messages, " +
           "  COALESCE(SUM(c.responded_count),  0) AS total_responded_messages, " +
           "  COALESCE(SUM(c.failed_count),     0) AS total_failed_messages, " +
           "  COALESCE(SUM(GREATEST(c.total_messages - c.sent_count - c.failed_count, 0)), 0) AS total_pending_volume, " +
           "  COUNT(c.id) AS total_campaigns_executed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled)")
    Mono<DashboardGlobalKpiDto> getGlobalDashboardKpis(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Buckets each campaign by scheduling flag and size, where a total of 0 or 1 counts as
     * Individual. A null is_scheduled matches neither true nor false, so it falls to the ELSE
     * bucket, Individual Instantáneo. The count column sums messages, not campaigns. Only buckets
     * that have rows appear, so the Flux can hold fewer than four entries.
     */
    @Query("SELECT " +
           "  CASE " +
           "    WHEN c.is_scheduled = true AND c.total_messages > 1 THEN 'Masivo Programado' " +
           "    WHEN c.is_scheduled = true AND c.total_messages <= 1 THEN 'Individual Programado' " +
           "    WHEN c.is_scheduled = false AND c.total_messages > 1 THEN 'Masivo Instantáneo' " +
           "    ELSE 'Individual Instantáneo' " +
           "  END AS category, " +
           "  COALESCE(SUM(c.total_messages), 0) AS \"count\" " +
           "FROM t_campaign c " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "GROUP BY 1")
    Flux<DashboardTrafficMixDto> getDashboardTrafficMix(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Gives one row per calendar day of created_at, oldest first. Days with no campaigns are
     * absent rather than zero, so a chart needs to fill the gaps itself. Filters work as in
     * getGlobalDashboardKpis.
     */
    @Query("SELECT DATE(c.created_at) AS \"date\", " +
           "  COALESCE(SUM(c.total_messages), 0) AS total_messages, " +
           "  COUNT(c.id) AS total_campaigns " +
           "FROM t_campaign c " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "GROUP BY DATE(c.created_at) " +
           "ORDER BY DATE(c.created_at) ASC")
    Flux<DashboardTrendDto> getDashboardTrend(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Returns one report line per campaign, newest first. Every join is LEFT, so a campaign
     * missing its agent, channel, template, phone or department still appears with nulls in those
     * columns. The agent name falls back from name to email, then to the literal Sin asignar when
     * neither exists. Filters work as in getGlobalDashboardKpis.
     */
    @Query("SELECT c.id AS campaign_id, c.created_at, c.total_messages, c.sent_count, c.delivered_count, " +
           "c.read_count, c.responded_count, c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeaders(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Uses the same columns and joins as getCampaignReportHeaders, but the phone number is
     * required. Because the WHERE clause tests bp.phone_number, campaigns without a template or
     * phone are excluded despite the LEFT JOINs. A null phoneNumber matches nothing, since = null
     * is never true.
     */
    @Query("SELECT c.id AS campaign_id, c.created_at, c.total_messages, c.sent_count, c.delivered_count, " +
           "c.read_count, c.responded_count, c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND bp.phone_number = :phoneNumber " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeadersByPhone(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String phoneNumber);

    // ── Métricas agregadas por teléfono (Phone Global Stats) ──────────────────

    @Query("SELECT COUNT(c.id) AS total_campaigns, " +
           "  COALESCE(SUM(c.total_messages), 0) AS total_messages, " +
           "  COALESCE(SUM(c.sent_count), 0) AS sent_count, " +
           "  COALESCE(SUM(c.delivered_count), 0) AS delivered_count, " +
           "  COALESCE(SUM(c.read_count), 0) AS read_count, " +
           "  COALESCE(SUM(c.responded_count), 0) AS responded_count, " +
           "  COALESCE(SUM(c.failed_count), 0) AS failed_count " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND bp.phone_number = :phoneNumber")
    Mono<PhoneStatsTotalsRow> getPhoneStatsTotals(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String phoneNumber);

    /**
     * Per-day sums for one phone, oldest first, with no zero rows for idle days. As with
     * getCampaignReportHeadersByPhone, only campaigns that resolve to that phone number count, and
     * a null number gives an empty Flux. This is the daily breakdown for the totals that
     * getPhoneStatsTotals returns over the same window.
     */
    @Query("SELECT DATE(c.created_at) AS trend_date, " +
           "  COALESCE(SUM(c.sent_count), 0) AS sent_count, " +
           "  COALESCE(SUM(c.delivered_count), 0) AS delivered_count, " +
           "  COALESCE(SUM(c.read_count), 0) AS read_count, " +
           "  COALESCE(SUM(c.responded_count), 0) AS responded_count, " +
           "  COALESCE(SUM(c.failed_count), 0) AS failed_count " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND bp.phone_number = :phoneNumber " +
           "GROUP BY DATE(c.created_at) " +
           "ORDER BY DATE(c.created_at) ASC")
    Flux<PhoneStatsDailyRow> getPhoneStatsDailyTrend(
            LocalDateTime startDate,
            LocalDateTime endDate,
            String phoneNumber);

    // ── Filtered query variants (department / phone / date / canal / scheduled) ──
    // Department is resolved via business phone → department JOIN.

    @Query("SELECT " +
           "  COALESCE(SUM(c.total_messages),   0) AS total_processed_messages, " +
           "  COALESCE(SUM(c.sent_count),       0) AS total_sent_messages, " +
           "  COALESCE(SUM(c.delivered_count),  0) AS total_delivered_messages, " +
           "  COALESCE(SUM(c.read_count),       0) AS total_read_messages, " +
           "  COALESCE(SUM(c.responded_count),  0) AS total_responded_messages, " +
           "  COALESCE(SUM(c.failed_count),     0) AS total_failed_messages, " +
           "  COALESCE(SUM(GREATEST(c.total_messages - c.sent_count - c.failed_count, 0)), 0) AS total_pending_volume, " +
           "  COUNT(c.id) AS total_campaigns_executed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled)")
    Mono<DashboardGlobalKpiDto> getGlobalDashboardKpisFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Uses the same buckets and summed message counts as getDashboardTrafficMix, plus department
     * and phone filters. Here a null departmentName turns the department filter off, and any other
     * value, "all" included, is compared to d.name ignoring case. Setting the department or phone
     * drops campaigns that cannot be traced to one.
     */
    @Query("SELECT " +
           "  CASE " +
           "    WHEN c.is_scheduled = true AND c.total_messages > 1 THEN 'Masivo Programado' " +
           "    WHEN c.is_scheduled = true AND c.total_messages <= 1 THEN 'Individual Programado' " +
           "    WHEN c.is_scheduled = false AND c.total_messages > 1 THEN 'Masivo Instantáneo' " +
           "    ELSE 'Individual Instantáneo' " +
           "  END AS category, " +
           "  COALESCE(SUM(c.total_messages), 0) AS \"count\" " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "GROUP BY 1")
    Flux<DashboardTrafficMixDto> getDashboardTrafficMixFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Filtered daily trend with the same grouping as getDashboardTrend. The department filter
     * treats only null as "no filter". It compares names ignoring case and phone numbers exactly.
     * As with the unfiltered trend, empty days are simply missing.
     */
    @Query("SELECT DATE(c.created_at) AS \"date\", COALESCE(SUM(c.total_messages), 0) AS total_messages, COUNT(c.id) AS total_campaigns " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "GROUP BY DATE(c.created_at) " +
           "ORDER BY DATE(c.created_at) ASC")
    Flux<DashboardTrendDto> getDashboardTrendFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Rates are percentages rounded to one decimal, and the CASE yields 0 for days with no
     * messages instead of dividing by zero. For example, 45 delivered out of 60 gives 75.0, and 7
     * read out of 30 gives 23.3. Because each rate divides the day's sums, days with more messages
     * weigh more than in an average of per-campaign rates. Days appear oldest first.
     */
    @Query("SELECT DATE(c.created_at) AS stat_date, " +
           "  COUNT(c.id) AS campaigns_created, " +
           "  COALESCE(SUM(c.total_messages),  0) AS total_messages, " +
           "  COALESCE(SUM(c.sent_count),      0) AS sent_count, " +
           "  COALESCE(SUM(c.delivered_count), 0) AS delivered_count, " +
           "  COALESCE(SUM(c.read_count),      0) AS read_count, " +
           "  COALESCE(SUM(c.responded_count), 0) AS responded_count, " +
           "  COALESCE(SUM(c.failed_count),    0) AS failed_count, " +
           "  CASE WHEN COALESCE(SUM(c.total_messages),0) > 0 " +
           "       THEN ROUND(COALESCE(SUM(c.delivered_count),0)*100.0/SUM(c.total_messages),1) ELSE 0 END AS delivery_rate, " +
           "  CASE WHEN COALESCE(SUM(c.total_messages),0) > 0 " +
           "       THEN ROUND(COALESCE(SUM(c.read_count),0)*100.0/SUM(c.total_messages),1) ELSE 0 END AS read_rate " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "GROUP BY DATE(c.created_at) " +
           "ORDER BY DATE(c.created_at) ASC")
    Flux<DailyStatsDto> getDailyStatsFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Without GROUP BY this returns a single row, with every sum coalesced to 0 when nothing
     * matches. Its filters match those of getDailyStatsFiltered, so the funnel totals equal the
     * sums of that method's daily rows for the same arguments.
     */
    @Query("SELECT " +
           "  COALESCE(SUM(c.total_messages),   0) AS total_messages, " +
           "  COALESCE(SUM(c.sent_count),       0) AS total_sent, " +
           "  COALESCE(SUM(c.delivered_count),  0) AS total_delivered, " +
           "  COALESCE(SUM(c.read_count),       0) AS total_read, " +
           "  COALESCE(SUM(c.responded_count),  0) AS total_responded, " +
           "  COALESCE(SUM(c.failed_count),     0) AS total_failed " +
           "FROM t_campaign c " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled)")
    Mono<ReportViewRepository.FunnelRawRow> getGlobalFunnelRawFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);

    /**
     * Report lines ordered newest first, with the agent fallback of getCampaignReportHeaders. Here
     * the department filter is off when departmentName is null or exactly the lowercase string
     * "all". Any other value is compared to d.name ignoring case, which drops campaigns that have
     * no department.
     */
    @Query("SELECT c.id AS campaign_id, c.created_at, c.total_messages, c.sent_count, c.delivered_count, " +
           "c.read_count, c.responded_count, c.failed_count, " +
           "COALESCE(a.name, a.email, 'Sin asignar') AS agent_name, " +
           "ch.channel AS channel_name, " +
           "bp.display_phone_number AS sender_phone, " +
           "d.name AS department_name, " +
           "tc.name AS template_name, " +
           "tc.category AS template_category " +
           "FROM t_campaign c " +
           "LEFT JOIN t_agent a ON c.agent_id = a.id " +
           "LEFT JOIN t_channel ch ON c.channel_id = ch.id " +
           "LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "LEFT JOIN t_business_phone bp ON tc.business_phone_id = bp.id " +
           "LEFT JOIN t_department d ON bp.department_id = d.id " +
           "WHERE c.created_at BETWEEN :startDate AND :endDate " +
           "  AND c.status <> 'DELETED' " +
           "  AND (CAST(:departmentName AS TEXT) IS NULL OR :departmentName = 'all' OR LOWER(d.name) = LOWER(:departmentName)) " +
           "  AND (CAST(:phoneNumber AS TEXT) IS NULL OR bp.phone_number = :phoneNumber) " +
           "  AND (CAST(:canal AS TEXT) IS NULL OR LOWER(ch.channel) = LOWER(:canal)) " +
           "  AND (:isScheduled IS NULL OR c.is_scheduled = :isScheduled) " +
           "ORDER BY c.created_at DESC")
    Flux<CampaignReportHeaderRow> getCampaignReportHeadersFiltered(
            @Param("startDate") LocalDateTime startDate,
            @Param("endDate") LocalDateTime endDate,
            @Param("departmentName") String departmentName,
            @Param("phoneNumber") String phoneNumber,
            @Param("canal") String canal,
            @Param("isScheduled") Boolean isScheduled);
}
