/*
 * Provides only the inherited reactive CRUD operations for CampaignStated entities keyed by Long,
 * with no added queries.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.CampaignStated;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

public interface CampaignStatedRepository extends R2dbcRepository<CampaignStated, Long> {

}
