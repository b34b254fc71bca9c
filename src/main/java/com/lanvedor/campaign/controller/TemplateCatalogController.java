/*
 * Handles message templates under /api/templates in two groups. The first works on stored catalog
 * entries through TemplateCatalogService: filtered paged listing, detail, config and location
 * updates, sync per business phone, and deletion. The second creates, updates or deletes a
 * template remotely and returns the raw JsonNode. Creation goes through TemplateManagementService
 * and is keyed by phone number, while remote update and delete are keyed by catalog id and go
 * through TemplateCatalogService. Each handler logs at call time and again on success or error,
 * returns the service Mono unchanged, and every write carries an @AuditOperation tag.
 */
package com.lanvedor.campaign.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.LocationDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/templates")
@RequiredArgsConstructor
public class TemplateCatalogController {

    private static final Logger log = LoggerFactory.getLogger(TemplateCatalogController.class);

    private final TemplateCatalogService templateCatalogService;
    private final TemplateManagementService templateManagementService;

    /**
     * Only businessPhoneId is required. status, name, category and headerType are optional filters
     * that arrive as null when absent, and paging defaults to page 1 with 20 items.
     */
    @GetMapping
    public Mono<PagedResponse<TemplateCatalogResponseDto>> findAll(
            @RequestParam Long businessPhoneId,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String headerType,
            @RequestParam(defaultValue = "1")  Integer page,
            @RequestParam(defaultValue = "20") Integer size) {
        log.info("🚀 [GET /api/templates] businessPhoneId={}, name={}, category={}, headerType={}, status={}, page={}, size={}",
                businessPhoneId, name, category, headerType, status, page, size);
        // The arguments are passed in a different order from the method signature: name, category
        // and headerType come before status, matching findAllFiltered's parameter list. Any
        // reordering must change both sides together.
        return templateCatalogService.findAllFiltered(businessPhoneId, name, category, headerType, status, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/templates] Plantillas recuperadas."))
                .doOnError(e -> log.error("🚨 [GET /api/templates] Error: {}", e.getMessage()));
    }

    /**
     * Returns the response DTO for one catalog id; how an unknown id is reported is left to
     * findByIdResponse.
     */
    @GetMapping("/{id}")
    public Mono<TemplateCatalogResponseDto> findById(@PathVariable Long id) {
        log.info("🚀 [GET /api/templates/{}] Consultando detalle.", id);
        return templateCatalogService.findByIdResponse(id)
                .doOnSuccess(v -> log.info("🏁 [GET /api/templates/{}] Detalle recuperado.", id))
                .doOnError(e -> log.error("🚨 [GET /api/templates/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * The body is validated before the handler runs, so an invalid TemplateConfigDto is rejected
     * without calling the service. The result is the updated catalog DTO.
     */
    @PutMapping("/{id}/config")
    @AuditOperation("UPDATE_TEMPLATE_CONFIG")
    public Mono<TemplateCatalogResponseDto> updateConfig(
            @PathVariable Long id,
            @Valid @RequestBody TemplateConfigDto config) {
        log.info("🚀 [PUT /api/templates/{}/config] Actualizando configuración local.", id);
        return templateCatalogService.updateTemplateConfig(id, config)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}/config] Config actualizada.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/templates/{}/config] Error: {}", id, e.getMessage()));
    }

    /**
     * Works like updateConfig: LocationDto is validated first, and the service returns the updated
     * catalog DTO.
     */
    @PutMapping("/{id}/location")
    @AuditOperation("UPDATE_TEMPLATE_LOCATION")
    public Mono<TemplateCatalogResponseDto> updateLocation(
            @PathVariable Long id,
            @Valid @RequestBody LocationDto location) {
        log.info("🚀 [PUT /api/templates/{}/location] Actualizando ubicación pre-configurada.", id);
        return templateCatalogService.updateLocation(id, location)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}/location] Ubicación guardada.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/templates/{}/location] Error: {}", id, e.getMessage()));
    }

    /**
     * The path variable is a business phone id, not a template id. Because the return type is
     * Mono<Void>, a successful sync answers 204 with no body.
     */
    @PostMapping("/sync/{businessPhoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("SYNC_TEMPLATE_CATALOG")
    public Mono<Void> sync(@PathVariable Long businessPhoneId) {
        log.info("🚀 [POST /api/templates/sync/{}] Sincronización manual solicitada.", businessPhoneId);
        return templateCatalogService.syncByBusinessPhone(businessPhoneId)
                .doOnSuccess(v -> log.info("🏁 [POST /api/templates/sync/{}] Sync completado.", businessPhoneId))
                .doOnError(e -> log.error("🚨 [POST /api/templates/sync/{}] Error: {}", businessPhoneId, e.getMessage()));
    }

    /**
     * Calls delete, not deleteFromMeta. Both DELETE routes take the same catalog id and differ
     * only in the /meta suffix, which selects the service method.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_TEMPLATE_CATALOG")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/templates/{}] Eliminando plantilla del catálogo.", id);
        return templateCatalogService.delete(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/templates/{}] Plantilla eliminada.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/templates/{}] Error: {}", id, e.getMessage()));
    }

    // ── CRUD directo en Meta ──────────────────────────────────────────────────

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_TEMPLATE_META")
    public Mono<JsonNode> createTemplate(
            @RequestParam String phoneNumber,
            @Valid @RequestBody TemplateFormDto dto) {
        // Creation is keyed by the phoneNumber query parameter and the validated form rather than
        // by a catalog id. It answers 201 with the JsonNode the service yields, and the template
        // name from the form appears in both outcome logs.
        log.info("🚀 [POST /api/templates] Creando plantilla '{}' en Meta (phone: {}).", dto.getName(), phoneNumber);
        return templateManagementService.createTemplate(dto, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [POST /api/templates] Plantilla '{}' creada en Meta.", dto.getName()))
                .doOnError(e -> log.error("🚨 [POST /api/templates] Error: {}", e.getMessage()));
    }

    /**
     * Sends the validated form for an existing catalog id and returns the service's JsonNode. In
     * contrast, PUT /{id}/config and /{id}/location change stored fields and return the catalog
     * DTO.
     */
    @PutMapping("/{id}")
    @AuditOperation("UPDATE_TEMPLATE_META")
    public Mono<JsonNode> updateTemplate(
            @PathVariable Long id,
            @Valid @RequestBody TemplateFormDto dto) {
        log.info("🚀 [PUT /api/templates/{}] Actualizando plantilla en Meta.", id);
        return templateCatalogService.updateOnMeta(id, dto)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}] Plantilla actualizada en Meta.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/templates/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * Answers 204 with no body. The log text says the entry is removed from both the remote side
     * and the catalog, and that work is left entirely to deleteFromMeta.
     */
    @DeleteMapping("/{id}/meta")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_TEMPLATE_META")
    public Mono<Void> deleteFromMeta(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/templates/{}/meta] Eliminando plantilla de Meta y catálogo.", id);
        return templateCatalogService.deleteFromMeta(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/templates/{}/meta] Plantilla eliminada de Meta.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/templates/{}/meta] Error: {}", id, e.getMessage()));
    }

}
