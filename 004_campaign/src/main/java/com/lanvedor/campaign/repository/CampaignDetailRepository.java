/*
 * Reactive R2DBC access to per-recipient send rows in t_campaign_detail: lookups, paging, a
 * one-time reply claim, delivery-status updates keyed by message_id, and report queries. Each
 * status update skips rows already at or past its target, as listed in its NOT IN, and COALESCE
 * keeps the first timestamp of each stage. Queries that join t_campaign skip campaigns with status
 * 'DELETED'; the derived queries and the single-campaign export don't. Reports treat a null
 * phoneNumber or departmentName as no filter, match department names case-insensitively, and
 * divide by NULLIF(COUNT(cd.id), 0), so an empty group yields a null rate instead of an error.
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
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Repository
public interface CampaignDetailRepository extends ReactiveCrudRepository<CampaignDetail, Long> {

    /**
     * Derived query on the message id, with no campaign-status check. The same key drives the
     * delivery-status updates below.
     */
    Mono<CampaignDetail> findByMessageId(String messageId);

    /**
     * Derived by campaign id and, like countByCampaignId, returns rows whatever their status and
     * without paging. findByCampaignIdPaged bounds the result for large campaigns.
     */
    Flux<CampaignDetail> findByCampaignId(Long campaignId);

    Mono<Long> countByCampaignId(Long campaignId);

    /**
     * Newest first by created_at. Offset is a row count, so limit 50 with offset 100 yields rows
     * 101 to 150.
     */
    @Query("SELECT * FROM t_campaign_detail WHERE campaign_id = :campaignId ORDER BY created_at DESC LIMIT :limit OFFSET :offset")
    Flux<CampaignDetail> findByCampaignIdPaged(Long campaignId, int limit, long offset);

    /**
     * There is no ORDER BY, so the database chooses which pending rows fill the limit. A row keeps
     * appearing here until its message_status changes from 'PENDING', for example through
     * updateStatus.
     */
    @Query("SELECT * FROM t_campaign_detail WHERE campaign_id = :campaignId AND message_status = 'PENDING' LIMIT :limit")
    Flux<CampaignDetail> findPendingMessagesByCampaign(Long campaignId, int limit);

    /** Cuenta mensajes por estado dentro de una campaña (eficiente sin traer entidades). */
    Mono<Long> countByCampaignIdAndMessageStatus(Long campaignId, String messageStatus);

    /**
     * Writes the given status whatever the current one is, unlike the message-id updates below,
     * and stamps updated_at with the database clock. The Integer is the affected-row count, which
     * is 0 when the id does not exist.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail SET message_status = :status, updated_at = CURRENT_TIMESTAMP WHERE id = :id")
    Mono<Integer> updateStatus(Long id, String status);

    /** Contadores agrupados por estado — 1 sola query para toda la estadística. */
    @Query("SELECT message_status as status, COUNT(*) as count FROM t_campaign_detail WHERE campaign_id = :campaignId GROUP BY message_status")
    Flux<CampaignStatusCount> countStatusByCampaignId(Long campaignId);

    /**
     * For each phone in the list, the inner query finds the newest created_at among its sends in
     * non-deleted campaigns. The outer row-value IN then keeps only the sends that match that
     * phone and time. A phone with no such send yields no row. Two sends sharing the same newest
     * created_at both come back, so callers get one or more rows per phone. Example: sends to one
     * phone at 10:00 and 11:00 return only the 11:00 row.
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd JOIN t_client cl ON cd.client_id = cl.id JOIN t_campaign c ON cd.campaign_id = c.id WHERE cl.primary_phone IN (:phones) AND c.status <> 'DELETED' AND (cl.primary_phone, cd.created_at) IN (SELECT cl2.primary_phone, MAX(cd2.created_at) FROM t_campaign_detail cd2 JOIN t_client cl2 ON cd2.client_id = cl2.id JOIN t_campaign c2 ON cd2.campaign_id = c2.id WHERE cl2.primary_phone IN (:phones) AND c2.status <> 'DELETED' GROUP BY cl2.primary_phone)")
    Flux<CampaignDetail> findLatestStatusByPhones(Iterable<String> phones);

    /** Solo el envío más reciente. */
    @Query("SELECT cd.* FROM t_campaign_detail cd JOIN t_client cl ON cd.client_id = cl.id JOIN t_campaign c ON cd.campaign_id = c.id WHERE cl.primary_phone = :phone AND c.status <> 'DELETED' ORDER BY cd.created_at DESC LIMIT 1")
    Mono<CampaignDetail> findLatestByConversationId(String phone);

    /**
     * Envío más reciente a este teléfono desde el número de negocio indicado.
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
     * Empty when the detail does not exist or its campaign is DELETED, since the join and filter
     * drop the row.
     */
    @Query("SELECT c.user_name FROM t_campaign c JOIN t_campaign_detail cd ON c.id = cd.campaign_id WHERE cd.id = :detailId AND c.status <> 'DELETED'")
    Mono<String> findUserNameByDetailId(Long detailId);

    /**
     * Full send history for a phone, oldest first, across every non-deleted campaign and business
     * phone. It uses the same filter as findLatestByConversationId but returns all rows instead of
     * only the newest.
     */
    @Query("SELECT cd.* FROM t_campaign_detail cd JOIN t_client cl ON cd.client_id = cl.id JOIN t_campaign c ON cd.campaign_id = c.id WHERE cl.primary_phone = :phone AND c.status <> 'DELETED' ORDER BY cd.created_at ASC")
    Flux<CampaignDetail> findAllByConversationId(String phone);

    /**
     * OPERACIÓN ATÓMICA: marca el envío como contestado.
     * Retorna > 0 si esta llamada fue la primera en marcarlo.
     * Retorna 0 si ya estaba marcado.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail SET responded_at = :now, updated_at = :now WHERE id = :id AND responded_at IS NULL")
    Mono<Integer> claimContext(Long id, LocalDateTime now);

    // ── Actualizaciones de estado de entrega ─────────

    /**
     * Marca como SENT salvo que el envío ya esté en un estado posterior.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail " +
           "SET message_status = 'SENT', updated_at = CURRENT_TIMESTAMP " +
           "WHERE message_id = :messageId " +
           "AND message_status NOT IN ('DELIVERED','READ','RESPONDED','FAILED')")
    Mono<Integer> updateToSentByMessageId(String messageId);

    /**
     * Only moves rows not yet DELIVERED, READ, RESPONDED or FAILED; for any of those the row is
     * left alone and the result is 0. COALESCE keeps the first delivered_at, so a repeated receipt
     * cannot shift it. Example: READ arrives at 10:05 and DELIVERED at 10:06. The read update has
     * already set delivered_at to 10:05, and this update then matches nothing.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail " +
           "SET message_status = 'DELIVERED', " +
           "delivered_at = COALESCE(delivered_at, :at), " +
           "updated_at = CURRENT_TIMESTAMP " +
           "WHERE message_id = :messageId " +
           "AND message_status NOT IN ('DELIVERED','READ','RESPONDED','FAILED')")
    Mono<Integer> updateToDeliveredByMessageId(String messageId, LocalDateTime at);

    /**
     * Accepts rows in SENT, DELIVERED or any status outside the list, so a read receipt can skip
     * DELIVERED. delivered_at is backfilled with the same time when it is still null, so after
     * this update a row with read_at also has delivered_at.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail " +
           "SET message_status = 'READ', " +
           "read_at = COALESCE(read_at, :at), " +
           "delivered_at = COALESCE(delivered_at, :at), " +
           "updated_at = CURRENT_TIMESTAMP " +
           "WHERE message_id = :messageId " +
           "AND message_status NOT IN ('READ','RESPONDED','FAILED')")
    Mono<Integer> updateToReadByMessageId(String messageId, LocalDateTime at);

    /**
     * FAILED overrides every other status, including READ and RESPONDED, but only once. After a
     * row is FAILED this update matches nothing, so the first error code and description stay and
     * later failures return 0. failed_at also keeps its first value through COALESCE.
     */
    @Modifying
    @Query("UPDATE t_campaign_detail " +
           "SET message_status = 'FAILED', " +
           "failed_at = COALESCE(failed_at, :at), " +
           "error_code = :errorCode, " +
           "error_description = :errorDesc, " +
           "updated_at = CURRENT_TIMESTAMP " +
           "WHERE message_id = :messageId " +
           "AND message_status NOT IN ('FAILED')")
    Mono<Integer> updateToFailedByMessageId(String messageId, LocalDateTime at, String errorCode, String errorDesc);

    /**
     * Exportación de envíos para un rango de fechas + filtros opcionales.
     * - phoneNumber: null = todos los números.
     * - departmentName: null = todos los departamentos.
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
            ORDER BY c.id, cd.sent_at
            """)
    Flux<SendsExportRowDto> getSendsForExport(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName);

    /**
     * Exportación de envíos de una sola campaña.
     */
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

    /**
     * Métricas agrupadas por categoría de plantilla.
     */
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
            GROUP BY tc.category
            ORDER BY total_sent DESC
            """)
    Flux<CategoryStatsDto> getCategoryStats(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName);

    /**
     * Datos de slots horarios para el heatmap de mejor horario de envío.
     * read_rate y response_rate se devuelven en 0.0.
     */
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
            GROUP BY EXTRACT(DOW FROM cd.sent_at), EXTRACT(HOUR FROM cd.sent_at)
            ORDER BY day_of_week, hour_of_day
            """)
    Flux<HeatmapSlotDto> getHeatmapSlots(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName);
}
