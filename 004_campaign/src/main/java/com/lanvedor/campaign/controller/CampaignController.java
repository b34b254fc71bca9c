/*
 * Serves campaign and message-template operations over a reactive HTTP API under /api/campaigns.
 * Each handler logs its inputs on entry, hands them to a service and returns that service's
 * publisher. Every endpoint except process-scheduled takes a required phoneNumber query parameter
 * and passes it to the campaign service with the other arguments. process-scheduled is the one
 * endpoint that goes to the scheduler service instead. Success and error logging is attached to
 * the returned publisher without changing its value or error, so failures still reach the caller,
 * and every write endpoint except process-scheduled carries an @AuditOperation label naming the
 * operation.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.service.services.CampaignSchedulerService;
import com.lanvedor.campaign.service.services.CampaignService;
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

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/campaigns")

@RequiredArgsConstructor
public class CampaignController {

    private static final Logger log = LoggerFactory.getLogger(CampaignController.class);

    /**
     * Both services are injected through the Lombok-generated constructor over these final fields;
     * schedulerService is used only by processScheduled.
     */
    private final CampaignService service;
    private final CampaignSchedulerService schedulerService;

    /**
     * Lists one page of campaigns for the given phone number. An omitted page or size becomes 1 or
     * 10 and is passed to the service unchanged; the service decides how these map to rows. A
     * request without phoneNumber is rejected by Spring with 400 before this method runs.
     */
    @GetMapping
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(
            @RequestParam String phoneNumber,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size) {
        log.info("🚀 [GET /api/campaigns] Consultando campañas con paginación: phone={}, page={}, size={}", phoneNumber,
                page, size);
        // On a Mono, doOnSuccess also fires when it completes empty, so this log line does not
        // prove a body was produced. doOnError only logs, and the error still propagates to the
        // response.
        return service.findAllPaged(phoneNumber, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns] Campañas recuperadas correctamente."))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns] Error al recuperar campañas: {}", e.getMessage()));
    }

    /**
     * The four optional filters arrive as null when absent and reach the service as null. Only
     * phoneNumber is required, and paging defaults to 1 and 10 as in the list endpoint.
     */
    @GetMapping("/templates")
    public Mono<PagedResponse<TemplateCatalogResponseDto>> getTemplates(
            @RequestParam String phoneNumber,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String headerType,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size) {
        log.info(
                "🚀 [GET /api/campaigns/templates] phone={}, name={}, category={}, headerType={}, status={}, page={}, size={}",
                phoneNumber, name, category, headerType, status, page, size);
        return service.getTemplates(phoneNumber, name, category, headerType, status, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates] Plantillas recuperadas."))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates] Error al recuperar plantillas: {}",
                        e.getMessage()));
    }

    /**
     * Returns the DTO form of a single campaign, with the phone number passed to the service
     * alongside the path id.
     */
    @GetMapping("/{id}")
    public Mono<CampaignResponseDto> findById(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/campaigns/{}] Consultando detalle de campaña por ID (Phone: {}).", id, phoneNumber);
        return service.findByIdDto(id, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/{}] Detalle de campaña recuperado.", id))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/{}] Error al recuperar campaña: {}", id,
                        e.getMessage()));
    }

    /**
     * Returns a page of the detail records of one campaign, using the same 1 and 10 paging
     * defaults as the list endpoint.
     */
    @GetMapping("/{id}/details")
    public Mono<PagedResponse<CampaignDetailResponseDto>> getCampaignDetails(
            @PathVariable Long id,
            @RequestParam String phoneNumber,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size) {
        log.info("🚀 [GET /api/campaigns/{}/details] Consultando detalles (envíos) de campaña (Phone: {}, Page: {}, Size: {}).", id, phoneNumber, page, size);
        return service.getCampaignDetails(id, phoneNumber, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/{}/details] Detalles recuperados.", id))
                .doOnError(e -> log.error("🚨 [GET /api/campaigns/{}/details] Error al recuperar detalles: {}", id,
                        e.getMessage()));
    }

    /**
     * Starts a campaign on request rather than on its schedule. The response has no body, and the
     * success log is written once the service's Mono<Void> completes.
     */
    @PostMapping("/{id}/execute")
    @AuditOperation("EXECUTE_CAMPAIGN")
    public Mono<Void> executeCampaign(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/campaigns/{}/execute] Ejecución manual de campaña solicitada (Phone: {}).", id, phoneNumber);
        return service.executeCampaign(id, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/{}/execute] Ejecución manual iniciada.", id))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/{}/execute] Error al ejecutar campaña: {}", id, e.getMessage()));
    }

    /**
     * Runs the scheduler's pass over scheduled campaigns on demand and streams back each Campaign
     * it emits. Unlike the other write endpoints, it has no audit label and takes no phone number.
     * doOnComplete logs once, after the whole Flux finishes, not once per element.
     */
    @PostMapping("/process-scheduled")
    public Flux<Campaign> processScheduled() {
        log.info("🚀 [POST /api/campaigns/process-scheduled] Disparado procesamiento de programadas.");
        return schedulerService.processScheduledCampaigns()
                .doOnComplete(() -> log.info("🏁 [POST /api/campaigns/process-scheduled] Procesamiento de programadas completado."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/process-scheduled] Error en procesamiento de programadas: {}", e.getMessage()));
    }

    @PostMapping("/templates")
    @AuditOperation("CREATE_META_TEMPLATE")
    public Mono<com.fasterxml.jackson.databind.JsonNode> createTemplate(
            @Valid @RequestBody TemplateFormDto templateRequest,
            @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/campaigns/templates] Solicitud de creación de plantilla Meta: {} (Phone: {})", templateRequest.getName(), phoneNumber);

        return service.createTemplate(templateRequest, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/templates] Plantilla creada con éxito: {}", templateRequest.getName()))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/templates] Error al crear plantilla: {}", e.getMessage()));
    }

    /**
     * The template is addressed here by a String id, while the config endpoint below addresses a
     * catalogue entry by a Long id.
     */
    @PutMapping("/templates/{id}")
    @AuditOperation("UPDATE_META_TEMPLATE")
    public Mono<com.fasterxml.jackson.databind.JsonNode> updateTemplate(
            @PathVariable String id,
            @Valid @RequestBody TemplateFormDto templateRequest,
            @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/templates/{}] Solicitando actualización de plantilla (Phone: {}).", id, phoneNumber);
        return service.updateTemplate(id, templateRequest, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/templates/{}] Plantilla actualizada.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/campaigns/templates/{}] Error al actualizar plantilla: {}", id, e.getMessage()));
    }

    /**
     * Applies the validated config to the stored catalogue entry and returns the TemplateCatalog
     * entity itself rather than a response DTO.
     */
    @PutMapping("/templates/{id}/config")
    @AuditOperation("UPDATE_TEMPLATE_CATALOG")
    public Mono<TemplateCatalog> updateTemplateConfig(
            @PathVariable Long id,
            @Valid @RequestBody TemplateConfigDto config,
            @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/templates/{}/config] Actualizando configuración de catálogo (Phone: {}).", id, phoneNumber);
        return service.updateTemplateConfig(id, config, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/templates/{}/config] Configuración actualizada.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/campaigns/templates/{}/config] Error al actualizar configuración: {}", id, e.getMessage()));
    }

    /**
     * Deletes by template name rather than id. The service Mono is returned as is, with no success
     * or error logging attached, so only the entry log line appears for this route.
     */
    @DeleteMapping("/templates/{name}")
    @AuditOperation("DELETE_META_TEMPLATE")
    public Mono<com.fasterxml.jackson.databind.JsonNode> deleteTemplate(@PathVariable String name,
            @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/campaigns/templates/{}] Eliminando plantilla (Phone: {}).", name, phoneNumber);
        return service.deleteTemplate(name, phoneNumber);
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CAMPAIGN")
    public Mono<Void> delete(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/campaigns/{}] Eliminación lógica de campaña (Phone: {}).", id, phoneNumber);
        return service.delete(id, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/campaigns/{}] Campaña eliminada con éxito.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/campaigns/{}] Error al eliminar campaña: {}", id, e.getMessage()));
    }
}
