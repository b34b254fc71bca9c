package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.CampaignAsset;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Servicio para gestionar campaign_assets.
 */
public interface CampaignAssetService {
    
    /**
     * Obtiene una página de medios asociados a un template catalog.
     * 
     * @param templateCatalogId ID del template catalog
     * @param page Número de página
     * @param size Tamaño de página
     * @return PagedResponse con los medios
     */
    Mono<PagedResponse<CampaignAsset>> findByTemplateCatalogId(
            Long templateCatalogId, 
            Integer page, 
            Integer size
    );

    /**
     * Returns every asset with no paging, unlike findByTemplateCatalogId.
     */
    Flux<CampaignAsset> findAllByTemplateCatalogId(Long templateCatalogId);
    
    /**
     * Guarda o actualiza un activo.
     */
    Mono<CampaignAsset> save(CampaignAsset asset);

    /**
     * Guarda un activo asociándolo a una campaña.
     */
    Mono<CampaignAsset> save(Long campaignId, CampaignAsset asset);

    /**
     * Obtiene un asset por su template catalog ID.
     */
    Mono<CampaignAsset> findOneByTemplateCatalogId(Long templateCatalogId);

    /**
     * Busca un asset por su ID de Media en Meta.
     */
    Mono<CampaignAsset> findByMetaId(String metaId);

    /**
     * Busca un asset por el nombre del template.
     */
    Mono<CampaignAsset> findByTemplateName(String name);

    /**
     * Elimina un asset por su ID.
     */
    Mono<Void> delete(Long id);
}
