/*
 * Reactive R2DBC access to t_campaign_files rows, mapped to CampaignAsset and keyed by a Long id.
 * Every query declared here skips rows whose status is 'DELETED'. The inherited CRUD methods such
 * as findById have no such filter.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.CampaignAsset;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface CampaignAssetRepository extends ReactiveCrudRepository<CampaignAsset, Long> {

    @Query("SELECT * FROM t_campaign_files WHERE template_name = :templateName AND status <> 'DELETED'")
    Mono<CampaignAsset> findByTemplateName(String templateName);

    @Query("SELECT * FROM t_campaign_files WHERE template_name = :templateName AND template_catalog_id = :templateCatalogId AND status <> 'DELETED'")
    Mono<CampaignAsset> findByTemplateNameAndTemplateCatalogId(String templateName, Long templateCatalogId);

    @Query("SELECT COUNT(*) FROM t_campaign_files WHERE template_catalog_id = :templateCatalogId AND status <> 'DELETED'")
    Mono<Long> countByTemplateCatalogId(Long templateCatalogId);

    /**
     * Use this instead of the inherited findById when rows marked 'DELETED' must stay hidden.
     */
    @Query("SELECT * FROM t_campaign_files WHERE id = :id AND status <> 'DELETED'")
    Mono<CampaignAsset> findByIdActive(Long id);

    /**
     * The offset counts rows, not pages: limit 20 with offset 40 skips 40 rows and returns the
     * third page of 20.
     */
    @Query("SELECT * FROM t_campaign_files WHERE template_catalog_id = :templateCatalogId AND status <> 'DELETED' LIMIT :limit OFFSET :offset")
    Flux<CampaignAsset> findByTemplateCatalogIdPaged(Long templateCatalogId, int limit, long offset);

    /**
     * LIMIT 1 keeps the result to one row even when the catalog holds several assets.
     */
    @Query("SELECT * FROM t_campaign_files WHERE template_catalog_id = :templateCatalogId AND status <> 'DELETED' LIMIT 1")
    Mono<CampaignAsset> findOneByTemplateCatalogId(Long templateCatalogId);

    @Query("SELECT * FROM t_campaign_files WHERE template_catalog_id = :templateCatalogId AND status <> 'DELETED'")
    Flux<CampaignAsset> findByTemplateCatalogId(Long templateCatalogId);

    @Query("SELECT COUNT(*) FROM t_campaign_files WHERE status <> 'DELETED'")
    Mono<Long> countActive();
}
