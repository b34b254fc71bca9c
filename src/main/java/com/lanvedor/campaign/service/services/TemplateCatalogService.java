package com.lanvedor.campaign.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.LocationDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.TemplateCatalog;

import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Catalog reads return response DTOs, except findByName, which returns the entity scoped to one
 * business phone.
 */
public interface TemplateCatalogService {
    Mono<PagedResponse<TemplateCatalogResponseDto>> findAll(Long businessPhoneId, String name, Integer page, Integer size);
    Mono<TemplateCatalogResponseDto> findByIdResponse(Long id);
    Mono<TemplateCatalog> findByName(String name, Long businessPhoneId);
    Mono<TemplateCatalogResponseDto> updateTemplateConfig(Long id, TemplateConfigDto config);
    Mono<TemplateCatalogResponseDto> updateLocation(Long id, LocationDto location);
    Mono<Void> syncByBusinessPhone(Long businessPhoneId);
    Mono<Void> delete(Long id);

    /** Crea la plantilla en Meta y en BD local (status PENDING) */
    Mono<JsonNode> createOnMeta(TemplateFormDto form);

    /** Actualiza la plantilla en Meta y en BD local (resetea status a PENDING hasta su publicación) */
    Mono<JsonNode> updateOnMeta(Long id, TemplateFormDto form);

    /** Elimina la plantilla en Meta y la marca DELETED en BD local */
    Mono<Void> deleteFromMeta(Long id);

    /**
     * Same paging as findAll, with added category, status and language filters.
     */
    Mono<PagedResponse<TemplateCatalogResponseDto>> findAllFiltered(Long businessPhoneId, String name, String category, String status, String language, Integer page, Integer size);

    /**
     * Enrichment is addressed by template name, not id, and takes the campaign name, body text and
     * one list of variable contexts.
     */
    Mono<TemplateCatalogResponseDto> applyAIEnrichment(String templateName, String campaignName, String bodyText, List<String> variableContexts);
}
