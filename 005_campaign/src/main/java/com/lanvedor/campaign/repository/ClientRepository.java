/*
 * Serves client records reactively: a case-insensitive substring search on number_phone with
 * offset paging and a matching count, a lookup by number, and a created_at overwrite.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Client;

import io.lettuce.core.dynamic.annotation.Param;

import java.time.LocalDateTime;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ClientRepository extends R2dbcRepository<Client, Long> {

    /**
     * ILIKE with % on both sides matches the filter anywhere in the number, ignoring case, and any
     * % or _ inside the filter also acts as a wildcard. With newest rows first, limit 10 and
     * offset 20 return the third page.
     */
    @Query(
            """
                SELECT * FROM client
                WHERE number_phone ILIKE CONCAT('%', :filter, '%')
                ORDER BY created_at DESC
                LIMIT :limit OFFSET :offset
            """)
    Flux<Client> findFiltered(@Param("filter") String filter, @Param("limit") int limit, @Param("offset") long offset);

    /**
     * Uses the same predicate as findFiltered, so this total matches the rows it pages through.
     */
    @Query(
            """
                SELECT COUNT(*) FROM client
                WHERE number_phone ILIKE CONCAT('%', :filter, '%')
            """)
    Mono<Long> countFiltered(@Param("filter") String filter);

    Mono<Client> findByNumberphone(String numberphone);

    @Query("UPDATE client SET created_at = :createdAt WHERE id = :id")
    Mono<Integer> updateCreatedAtById(
            @Param("id") Long id,
            @Param("createdAt") LocalDateTime createdAt
    );
}
