/*
 * Stores and queries the per-recipient send rows of campaigns (t_campaign_detail) reactively
 * through Spring Data R2DBC. Finders derived from method names and hand-written SQL page, count
 * and group rows per campaign. The modifying statements change status, delivery flag or response
 * time and return the number of rows they touched. Phone-based lookups join t_client and
 * t_campaign to find a customer's latest row, optionally scoped through the template's business
 * phone, and skip campaigns marked DELETED. The report queries share optional filters, where a
 * null phone, department or schedule flag turns that filter off, and they bind columns by alias
 * onto report DTOs.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.CampaignStatusCount;
import com.lanvedor.campaign.dto.report.CategoryStatsDto;
import com.lanvedor.campaign.dto.report.HeatmapSlotDto;
import com.lanvedor.campaign.dto.report.SendsExportRowDto;
import com.lanvedor.campaign.entity.CampaignDetail;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Spring Data builds the implementation of this interface at runtime, and the annotation registers
 * it as a bean. Saving, loading by id and deletion come from ReactiveCrudRepository with a Long
 * key.
 */
@Repository
public interface CampaignDetailRepository extends ReactiveCrudRepository<CampaignDetail, Long> {

    /**
     * Derived from the method name as an equality match on message_id. It completes empty when no
     * row has that message id.
     */
    Mono<CampaignDetail> findByMessageId(String messageId);

    /**
     * Derived query that streams every row of the campaign unpaged and in no guaranteed order; use
     * findByCampaignIdPaged for large campaigns.
     */
    Flux<CampaignDetail> findByCampaignId(Long campaignId);

    /**
     * Derived count of all rows for the campaign, whatever their status; it is 0 for an unknown
     * campaign id.
     */
    Mono<Long> countByCampaignId(Long campaignId);

    /**
     * Returns the newest rows first, and limit and offset are passed to SQL unchanged. For
     * example, limit 50 with offset 100 skips the 100 newest rows and returns the 101st to 150th.
     */
    @Query("SELECT * FROM t_campaign_detail WHERE campaign_id = :campaignId ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<CampaignDetail> findByCampaignIdPaged(Long campaignId, int limit, long offset);

    /**
     * Returns at most limit rows whose status is exactly PENDING. With no ORDER BY, the database
     * decides which pending rows come back when more than limit exist.
     */
    @Query("SELECT * FROM t_campaign_detail WHERE campaign_id = :campaignId AND message_status = 'PENDING' LIMIT :limit")
    Flux<CampaignDetail> findPendingMessagesByCampaign(Long campaignId, int limit);

    /**
     * Derived count that compares message_status by exact string, so the value must match the
     * stored spelling, for example PENDING as used in the SQL above.
     */
    Mono<Long> countByCampaignIdAndMessageStatus(Long campaignId, String messageStatus);

    /**
     * Sets the new status and stamps updated_at with the database clock in one statement. The Mono
     * emits the number of affected rows, which is 1 when the id exists and 0 when it does not.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail SET message_status = :status, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    Mono<Integer> updateStatus(Long id, String status);

    /**
     * Removes only the campaign's rows still in PENDING, so sent, delivered or failed rows keep
     * their history. It emits how many rows were deleted, and 0 when none were pending.
     */
    @Modifying
    @Query("DELETE FROM t_campaign_detail WHERE campaign_id = :campaignId AND message_status = 'PENDING'")
    Mono<Integer> deleteAllPendingByCampaignId(Long campaignId);

    /**
     * Groups the campaign's rows by status and yields one row per distinct status. The aliases
     * status and count bind to CampaignStatusCount. For example, 3 SENT and 2 FAILED rows give
     * (SENT, 3) and (FAILED, 2). Statuses with no rows are absent, and an empty campaign gives an
     * empty Flux.
     */
    @Query("SELECT message_status as status, COUNT(*) as count FROM t_campaign_detail WHERE campaign_id = :campaignId GROUP BY message_status")
    Flux<CampaignStatusCount> countStatusByCampaignId(Long campaignId);

    /**
     * Returns the most-recent campaign detail rows for the given list of phones,
     * matched against the latest created_at per phone (campaigns not DELETED).
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd " +
           "JOIN t_client cl ON cd.client_id = cl.id " +
           "JOIN t_campaign c ON cd.campaign_id = c.id " +
           "WHERE cl.primary_phone IN (:phones) " +
           "AND c.status <> 'DELETED' " +
           "AND (cl.primary_phone, cd.created_at) IN ( " +
           "  SELECT cl2.primary_phone, MAX(cd2.created_at) FROM t_campaign_detail cd2 " +
           "  JOIN t_client cl2 ON cd2.client_id = cl2.id " +
           "  JOIN t_campaign c2 ON cd2.campaign_id = c2.id " +
           "  WHERE cl2.primary_phone IN (:phones) AND c2.status <> 'DELETED' " +
           "  GROUP BY cl2.primary_phone " +
           ")")
    Flux<CampaignDetail> findLatestStatusByPhones(Iterable<String> phones);

    /**
     * Latest campaign detail for a given customer phone number.
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd " +
           "JOIN t_client cl ON cd.client_id = cl.id " +
           "JOIN t_campaign c ON cd.campaign_id = c.id " +
           "WHERE cl.primary_phone = :phone " +
           "AND c.status <> 'DELETED' " +
           "ORDER BY cd.created_at DESC LIMIT 1")
    Mono<CampaignDetail> findLatestByConversationId(String phone);

    /**
     * Latest campaign detail for a given customer phone number scoped to a specific BusinessPhone.
     *
     * <p>El filtro por número de negocio se resuelve a través de la plantilla:
     * <ol>
     *   <li>{@code t_campaign.template_catalog_id = t_template_catalog.id}</li>
     *   <li>{@code t_template_catalog.business_phone_id = :businessPhoneId}</li>
     * </ol>
     * Esto evita matchear campañas de OTROS números de negocio que hayan enviado
     * al mismo customer_phone.
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd " +
           "JOIN t_client cl ON cd.client_id = cl.id " +
           "JOIN t_campaign c ON cd.campaign_id = c.id " +
           "JOIN t_template_catalog tc ON c.template_catalog_id = tc.id " +
           "WHERE cl.primary_phone = :phone " +
           "AND tc.business_phone_id = :businessPhoneId " +
           "AND c.status <> 'DELETED' " +
           "ORDER BY cd.created_at DESC LIMIT 1")
    Mono<CampaignDetail> findLatestByConversationIdAndBusinessPhoneId(String phone, Long businessPhoneId);

    /**
     * Returns the user name of the campaign that sent a given campaign_detail row.
     */
    @Query("SELECT c.user_name FROM t_campaign c " +
           "JOIN t_campaign_detail cd ON c.id = cd.campaign_id " +
           "WHERE cd.id = :detailId " +
           "AND c.status <> 'DELETED'")
    Mono<String> findUserNameByDetailId(Long detailId);

    /**
     * Returns ALL campaign detail rows for a given customer phone, ordered oldest-first.
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd " +
           "JOIN t_client cl ON cd.client_id = cl.id " +
           "JOIN t_campaign c ON cd.campaign_id = c.id " +
           "WHERE cl.primary_phone = :phone " +
           "AND c.status <> 'DELETED' " +
           "ORDER BY cd.created_at ASC")
    Flux<CampaignDetail> findAllByConversationId(String phone);

    /**
     * Marca responded_at de forma atómica (idempotente).
     * Solo afecta filas donde responded_at IS NULL — la primera respuesta gana.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail SET responded_at = :now, updated_at = :now " +
           "WHERE id = :id AND responded_at IS NULL")
    Mono<Integer> claimContext(Long id, java.time.LocalDateTime now);

    // =========================================================================
    // Reports
    // =========================================================================

    /**
     * Flat export rows: one row per recipient with campaign and template metadata,
     * filtered by date range, business phone number, department and schedule flag.
     */
    @Query("""
            SELECT
                c.id                                              AS campaign_id,
                tc.name                                           AS template_name,
                tc.category                                       AS template_category,
                cd.recipient_phone                                AS recipient,
                cd.client_id,
                cd.message_status                                 AS status,
                cd.sent_at,
                COALESCE(cd.responded_at, cd.read_at, cd.delivered_at, cd.failed_at, cd.sent_at) AS last_status_at
            FROM t_campaign_detail cd
            JOIN t_campaign c              ON cd.campaign_id        = c.id
            LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
            LEFT JOIN t_business_phone bp   ON tc.business_phone_id  = bp.id
            LEFT JOIN t_department d        ON bp.department_id      = d.id
            WHERE c.created_at BETWEEN :startDate AND :endDate
              AND c.status <> 'DELETED'
              AND (CAST(:phoneNumber    AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
              AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName))
              AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            ORDER BY c.id, cd.sent_at
            """)
    Flux<SendsExportRowDto> getSendsForExport(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName, Boolean isScheduled);

    /** All sends for export scoped to a specific campaign. */
    @Query("""
            SELECT
                c.id                 AS campaign_id,
                tc.name              AS template_name,
                tc.category          AS template_category,
                cd.recipient_phone   AS recipient,
                cd.client_id,
                cd.message_status    AS status,
                cd.sent_at,
                cd.delivered_at,
                cd.read_at,
                cd.responded_at,
                cd.failed_at
            FROM t_campaign_detail cd
            JOIN t_campaign c              ON cd.campaign_id        = c.id
            LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
            WHERE cd.campaign_id = :campaignId
            ORDER BY cd.sent_at
            """)
    Flux<SendsExportRowDto> getSendsForExportByCampaign(Long campaignId);

    /** Category-level aggregation with delivery / read / response rates. */
    @Query("""
            SELECT
                COALESCE(tc.category, 'SIN_CATEGORÍA')                                  AS category,
                COUNT(DISTINCT c.id)                                                     AS total_campaigns,
                COUNT(cd.id)                                                             AS total_sent,
                COUNT(cd.delivered_at)                                                   AS delivered,
                COUNT(cd.read_at)                                                        AS read,
                COUNT(cd.responded_at)                                                   AS responded,
                COUNT(CASE WHEN cd.message_status = 'FAILED' THEN 1 END)               AS failed,
                ROUND(COUNT(cd.delivered_at) * 100.0 / NULLIF(COUNT(cd.id), 0), 1)     AS delivery_rate,
                ROUND(COUNT(cd.read_at)      * 100.0 / NULLIF(COUNT(cd.id), 0), 1)     AS read_rate,
                ROUND(COUNT(cd.responded_at) * 100.0 / NULLIF(COUNT(cd.id), 0), 1)     AS response_rate
            FROM t_campaign_detail cd
            JOIN t_campaign c               ON cd.campaign_id        = c.id
            LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
            LEFT JOIN t_business_phone bp   ON tc.business_phone_id  = bp.id
            LEFT JOIN t_department d        ON bp.department_id      = d.id
            WHERE c.created_at BETWEEN :startDate AND :endDate
              AND c.status <> 'DELETED'
              AND (CAST(:phoneNumber    AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
              AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName))
              AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            GROUP BY tc.category
            ORDER BY total_sent DESC
            """)
    Flux<CategoryStatsDto> getCategoryStats(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName, Boolean isScheduled);

    /** Heatmap slots: send-hour density by day-of-week / hour-of-day. */
    @Query("""
            SELECT
                EXTRACT(DOW FROM cd.sent_at)::int  AS day_of_week,
                EXTRACT(HOUR FROM cd.sent_at)::int AS hour_of_day,
                COUNT(*)                            AS sent,
                COUNT(cd.read_at)                  AS read_count,
                COUNT(cd.responded_at)             AS responded_count,
                0.0                                AS read_rate,
                0.0                                AS response_rate
            FROM t_campaign_detail cd
            JOIN t_campaign c         ON cd.campaign_id       = c.id
            LEFT JOIN t_template_catalog tc ON c.template_catalog_id = tc.id
            LEFT JOIN t_business_phone bp   ON tc.business_phone_id  = bp.id
            LEFT JOIN t_department d        ON bp.department_id      = d.id
            WHERE cd.sent_at BETWEEN :startDate AND :endDate
              AND cd.sent_at IS NOT NULL
              AND c.status <> 'DELETED'
              AND (CAST(:phoneNumber    AS TEXT) IS NULL OR bp.phone_number = :phoneNumber)
              AND (CAST(:departmentName AS TEXT) IS NULL OR LOWER(d.name) = LOWER(:departmentName))
              AND (CAST(:isScheduled AS BOOLEAN) IS NULL OR c.is_scheduled = :isScheduled)
            GROUP BY EXTRACT(DOW FROM cd.sent_at), EXTRACT(HOUR FROM cd.sent_at)
            ORDER BY day_of_week, hour_of_day
            """)
    Flux<HeatmapSlotDto> getHeatmapSlots(
        LocalDateTime startDate, LocalDateTime endDate,
        String phoneNumber, String departmentName, Boolean isScheduled);

    @Modifying
    @Query("UPDATE t_campaign_detail SET delivered = :delivered WHERE id = :id")
    Mono<Integer> updateDeliveredById(@Param("id") Long id, @Param("delivered") Boolean delivered);

    @Modifying
    @Query("UPDATE t_campaign_detail SET message_status = :message_status WHERE id = :id")
    Mono<Integer> updateStatedCampaignById(@Param("id") Long id, @Param("message_status") String message_status);
}
