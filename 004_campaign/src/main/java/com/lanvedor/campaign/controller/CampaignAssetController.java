package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.entity.CampaignAsset;
import com.lanvedor.campaign.service.services.CampaignAssetService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Serves campaign assets under /api/campaigns: lookup by template catalog id or by Meta template
 * id, and deletion by asset id.
 */
@Slf4j
@RestController
@RequestMapping("/api/campaigns")
@RequiredArgsConstructor
public class CampaignAssetController {

    /**
     * Every endpoint delegates to this service; no ownership or phone checks are done in this
     * controller.
     */
    private final CampaignAssetService service;

    /**
     * Retrieves the asset associated with a template.
     *
     * @param templateCatalogId DB ID of the template catalog entry.
     * @return Mono emitting the asset.
     */
    @GetMapping("/templates/{templateCatalogId}/asset")
    public Mono<CampaignAsset> getAssetByTemplate(@PathVariable Long templateCatalogId) {
        log.info("🚀 [GET /api/campaigns/templates/{}/asset] Consultando asset de plantilla.", templateCatalogId);
        // Returns one asset for the template; if the service emits nothing, the response body is
        // empty rather than an error.
        return service.findOneByTemplateCatalogId(templateCatalogId)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates/{}/asset] Asset recuperado.", templateCatalogId))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates/{}/asset] Error: {}", templateCatalogId, e.getMessage()));
    }

    /**
     * Retrieves a specific asset by Meta ID.
     *
     * @param metaId Meta template ID.
     * @return Mono emitting the asset.
     */
    @GetMapping("/templates/meta/{metaId}/asset")
    public Mono<CampaignAsset> getAssetByMetaId(@PathVariable String metaId) {
        log.info("🚀 [GET /api/campaigns/templates/meta/{}/asset] Consultando asset por metaId.", metaId);
        // metaId is a String path variable and is passed to the service unchanged.
        return service.findByMetaId(metaId)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates/meta/{}/asset] Asset recuperado.", metaId))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates/meta/{}/asset] Error: {}", metaId, e.getMessage()));
    }

    /**
     * Deletes an asset by internal database ID.
     *
     * @param id Record ID to remove.
     * @return Mono completing upon deletion.
     */
    @DeleteMapping("/assets/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CAMPAIGN_ASSET")
    public Mono<Void> deleteAsset(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/campaigns/assets/{}] Eliminando asset.", id);
        // Deletes by internal database id, not by template or Meta id, and answers 204 on
        // completion.
        return service.delete(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/campaigns/assets/{}] Asset eliminado.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/campaigns/assets/{}] Error al eliminar asset: {}", id, e.getMessage()));
    }
}
