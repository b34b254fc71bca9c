/*
 * Reactive queries over t_campaign_detail rows, each tied to a campaign and a conversation and
 * carrying a message status. They cover a lookup by message id, a paged and counted listing per
 * campaign, an unpaged CSV projection, and aggregates over a created_at range by day and by
 * status. The native queries use PostgreSQL syntax (TO_CHAR, CAST, DISTINCT ON).
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.campaignDetail.CsvCampaignDetailDTO;
import com.lanvedor.campaign.entity.TCampaignDetail;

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
     * Limit, offset and sort come from the Pageable; countByCampaignId with the same id gives the
     * total to pair with a page.
     */
    Flux<TCampaignDetail> findByCampaignId(Long campaignId, Pageable pageable);

    Mono<Long> countByCampaignId(Long campaignId);

    /**
     * Unpaged: streams every detail row of the campaign, with four columns mapped by name onto
     * CsvCampaignDetailDTO.
     */
    @Query("SELECT tc.conversation_id, tc.message_status, tc.created_at, tc.message_error " +
            "FROM t_campaign_detail tc " +
            "WHERE tc.campaign_id = :campaignHeaderId")
    Flux<CsvCampaignDetailDTO> getByCampaignId(Long campaignHeaderId);

    /**
     * Rows are bucketed by the YYYY-MM-DD text of created_at, so the buckets also sort in date
     * order. Both bounds are inclusive, so an endDate at midnight drops the rest of that day, and
     * days with no rows are absent rather than zero.
     */
    @Query("SELECT TO_CHAR(created_at, 'YYYY-MM-DD') AS date, COUNT(*) AS total " +
            "FROM t_campaign_detail " +
            "WHERE created_at >= CAST(:initDate AS TIMESTAMP) " +
            "AND created_at <= CAST(:endDate AS TIMESTAMP) " +
            "GROUP BY TO_CHAR(created_at, 'YYYY-MM-DD') " +
            "ORDER BY date ASC")
    Flux<DailyCountDTO> getDailyCounts(LocalDateTime initDate, LocalDateTime endDate);

    /**
     * Same inclusive range as getDailyCounts but without the CAST; rows with a null status are
     * left out, so the counts can sum to fewer than the rows in range.
     */
    @Query("SELECT message_status, COUNT(*) AS count " +
            "FROM t_campaign_detail " +
            "WHERE created_at >= :startDate " +
            "AND created_at <= :endDate " +
            "AND message_status IS NOT NULL " +
            "GROUP BY message_status " +
            "ORDER BY message_status")
    Flux<ReportCampaignStatuses> getMessageStatusCounts(LocalDateTime startDate, LocalDateTime endDate);

    /**
     * DISTINCT ON applies per conversation, so one row comes back for each matching
     * conversation_id, in sort order: its latest non read/delivered status.
     */
    @Query("SELECT DISTINCT ON (conversation_id) conversation_id, message_error, created_at, message_status " +
            "FROM t_campaign_detail " +
            "WHERE conversation_id IN (:conversationIds) " +
            "AND message_status NOT IN ('read', 'delivered') " +
            "ORDER BY conversation_id, created_at DESC")
    Flux<ErrorCampaignDetail> filterNumbersWithError(List<String> conversationIds);

}
