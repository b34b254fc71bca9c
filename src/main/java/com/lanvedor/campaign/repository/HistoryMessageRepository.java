/*
 * Provides only the inherited reactive CRUD operations for HistoryMessage entities keyed by Long,
 * with no added queries.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.HistoryMessage;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

public interface HistoryMessageRepository extends R2dbcRepository<HistoryMessage, Long> {
}
