/*
 * REST endpoints under /api/campaigns for a campaign asset. They look an asset up by template
 * catalog id or by metaId, map it to CampaignAssetResponseDto with CampaignAssetMapper, or delete
 * it by its own id. Each chain logs a start line plus success or error, without changing the
 * result.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CampaignAssetResponseDto;
import com.lanvedor.campaign.mapper.CampaignAssetMapper;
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

@Slf4j
@RestController
@RequestMapping("/api/campaigns")
@RequiredArgsConstructor
public class CampaignAssetController {

    private final CampaignAssetService campaignAssetService;
    private final CampaignAssetMapper campaignAssetMapper;

    /**
     * The lookup uses the numeric template catalog id. This path has three segments after
     * /api/campaigns, so it never matches the four-segment /templates/meta/{metaId}/asset route.
     */
    @GetMapping("/templates/{templateCatalogId}/asset")
    public Mono<CampaignAssetResponseDto> getAssetByTemplate(@PathVariable Long templateCatalogId) {
        log.info("🚀 [GET /api/campaigns/templates/{}/asset] Consultando asset de plantilla.", templateCatalogId);
        return campaignAssetService.findOneByTemplateCatalogId(templateCatalogId)
                .map(campaignAssetMapper::toDto)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates/{}/asset] Asset recuperado.", templateCatalogId))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates/{}/asset] Error: {}", templateCatalogId, e.getMessage()));
    }

    /**
     * metaId is taken as a String and passed unchanged to findByMetaId. An empty result maps to
     * nothing and is still logged as success.
     */
    @GetMapping("/templates/meta/{metaId}/asset")
    public Mono<CampaignAssetResponseDto> getAssetByMetaId(@PathVariable String metaId) {
        log.info("🚀 [GET /api/campaigns/templates/meta/{}/asset] Consultando asset por metaId.", metaId);
        return campaignAssetService.findByMetaId(metaId)
                .map(campaignAssetMapper::toDto)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates/meta/{}/asset] Asset recuperado.", metaId))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates/meta/{}/asset] Error: {}", metaId, e.getMessage()));
    }

    @DeleteMapping("/assets/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CAMPAIGN_ASSET")
    public Mono<Void> deleteAsset(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/campaigns/assets/{}] Eliminando asset.", id);
        return campaignAssetService.delete(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/campaigns/assets/{}] Asset eliminado.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/campaigns/assets/{}] Error al eliminar asset: {}", id, e.getMessage()));
    }
}
