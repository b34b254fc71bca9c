/*
 * Reads and updates per-message campaign detail rows over R2DBC. It offers lookups by message or
 * campaign, exports joined with t_campaign, date-range aggregates, and single-column updates by
 * id. Paged listings pair with a count over a matching filter so callers can work out totals.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.campaignDetail.CsvCampaignDetailDTO;
import com.lanvedor.campaign.entity.TCampaignDetail;
import com.lanvedor.campaign.entity.VwReportCampaignStated;

import io.lettuce.core.dynamic.annotation.Param;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignDetailRepository extends R2dbcRepository<TCampaignDetail, Long> {

    Mono<TCampaignDetail> findByMessageId(String messageId);
    /**
     * Page size, offset and sort come from the Pageable, and countByCampaignId gives the total, so
     * 45 rows at size 20 make three pages.
     */
    Flux<TCampaignDetail> findByCampaignId(Long campaignId, Pageable pageable);
    Mono<Long> countByCampaignId(Long campaignId);

    /**
     * Returns every detail row of the campaign, unpaged and in no guaranteed order, mapped by
     * column name onto CsvCampaignDetailDTO.
     */
    @Query("SELECT tc.conversation_id, tc.message_status, tc.created_at, tc.message_error FROM t_campaign_detail tc WHERE tc.campaign_id = :campaignHeaderId")
    Flux<CsvCampaignDetailDTO> getByCampaignId(Long campaignHeaderId);

    /**
     * Both bounds are inclusive. Grouping on the YYYY-MM-DD text makes the string sort match
     * calendar order. Days without rows are absent, so a three-day range with rows only on the
     * first and last day yields two entries.
     */
    @Query("SELECT TO_CHAR(created_at, 'YYYY-MM-DD') AS date, COUNT(*) AS total FROM t_campaign_detail WHERE created_at >= CAST(:initDate AS TIMESTAMP) AND created_at <= CAST(:endDate AS TIMESTAMP) GROUP BY TO_CHAR(created_at, 'YYYY-MM-DD') ORDER BY date ASC")
    Flux<DailyCountDTO> getDailyCounts(LocalDateTime initDate, LocalDateTime endDate);


    /**
     * Inclusive range. Rows with a null status are dropped, and each remaining status appears once
     * with its row count, in alphabetical order.
     */
    @Query("SELECT message_status, COUNT(*) AS count FROM t_campaign_detail WHERE created_at >= :startDate AND created_at <= :endDate AND message_status IS NOT NULL GROUP BY message_status ORDER BY message_status")
    Flux<ReportCampaignStatuses> getMessageStatusCounts(
            LocalDateTime startDate,
            LocalDateTime endDate
    );

    /**
     * DISTINCT ON applies per conversation, so one row comes back for each conversation_id in the
     * list that has such a status: each conversation_id in sort order, with its latest non
     * read/delivered status.
     */
    @Query("SELECT DISTINCT ON (conversation_id) conversation_id, message_error, created_at, message_status FROM t_campaign_detail WHERE conversation_id IN (:conversationIds) AND message_status NOT IN ('read', 'delivered') ORDER BY conversation_id, created_at DESC")
    Flux<ErrorCampaignDetail> filterNumbersWithError(List<String> conversationIds);

    /**
     * Resolves to the number of rows changed, so 0 means no row has that id.
     */
    @Query("UPDATE t_campaign_detail SET delivered = :delivered WHERE id = :id")
    Mono<Integer> updateDeliveredById(@Param("id") Long id, @Param("delivered") Boolean delivered);

    /**
     * Overwrites only message_status and, like the delivered update, resolves to 0 when the id is
     * unknown.
     */
    @Query("UPDATE t_campaign_detail SET message_status = :message_status WHERE id = :id")
    Mono<Integer> updateStatedCampaignById(@Param("id") Long id, @Param("message_status") String message_status);

    // Dashboard

    @Query("""
            SELECT tc.id as campaign_id, tc.template_name , tc.category_name , tc.user_name , tc.created_at as campaign_created_at , \
            tcd.conversation_id as phone_id , tcd.message_status as state_type, tcd.created_at as state_created_at
            from t_campaign tc, t_campaign_detail tcd
            where tc.id = tcd.campaign_id and \
            tc.created_at BETWEEN :start AND :end ORDER BY tc.created_at  desc LIMIT :limit OFFSET :offset
            """)
    Flux<VwReportCampaignStated> findByCampaignCreatedAtBetween(@Param("start") LocalDateTime start,
                                                                @Param("end") LocalDateTime end,
                                                                @Param("limit") int limit,
                                                                @Param("offset") int offset);

    /**
     * Counts t_campaign rows in the inclusive range, not the joined detail rows the paged
     * dashboard query emits. A campaign with five detail rows adds one here and five rows there.
     */
    @Query("""
            SELECT COUNT(*) FROM t_campaign tc  WHERE tc.created_at  BETWEEN :start AND :end
            """)
    Mono<Long> countByCampaignCreatedAtBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);


    /**
     * The comma join keeps only matching pairs, so a campaign without detail rows yields an empty
     * Flux. Otherwise one unordered row comes back per detail row.
     */
    @Query("select tc.id as campaign_id, tc.template_name , tc.category_name , tc.user_name , tc.created_at as campaign_created_at , tcd.conversation_id as phone_id , tcd.message_status as state_type, tcd.created_at as state_created_at from t_campaign tc, t_campaign_detail tcd where tc.id = tcd.campaign_id and tc.id = :id")
    Flux<VwReportCampaignStated> exportReportStatedCsv(@Param("id") Long id);
}
