/*
 * Reactive CRUD repository for Channels entities keyed by Long.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Channels;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

public interface ChannelsDAO extends R2dbcRepository<Channels, Long> {
}
