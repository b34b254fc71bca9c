/*
 * Reads message history from the vw_detail_history_conversations view for one platform id, newest
 * first and in limit/offset pages. A count over the same filter lets callers compute page totals.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.VwReportHistoryMessage;

import org.springframework.data.repository.query.Param;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface VwReportHistoryMessageRepository extends R2dbcRepository<VwReportHistoryMessage, Long> {

    /**
     * Filters on id_platform alone. With limit 25 and offset 50 the third page of 25 rows comes
     * back, ordered by created_at descending.
     */
    @Query(
            """
                    SELECT * FROM vw_detail_history_conversations
                    WHERE id_platform = :id_platform
                    ORDER BY created_at DESC
                    LIMIT :limit OFFSET :offset
                """)
    Flux<VwReportHistoryMessage> findByHistoryMessageAtBetween(@Param("id_platform") String idPlatform,
                                                               @Param("limit") int limit,
                                                               @Param("offset") int offset);

    /**
     * Counts every view row for the platform, so 51 rows at limit 25 mean three pages.
     */
    @Query("""
            SELECT COUNT(*) FROM vw_detail_history_conversations
            WHERE id_platform = :id_platform
        """)
    Mono<Long> countByHistoryMessageBetween(@Param("id_platform") String idPlatform);
}
