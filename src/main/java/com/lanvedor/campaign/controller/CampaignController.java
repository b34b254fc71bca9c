/*
 * Exposes campaign and message-template operations as a reactive HTTP API under /api/campaigns.
 * Each handler logs the incoming request, delegates to CampaignService (or, for the scheduled-run
 * trigger, to CampaignSchedulerService plus CampaignMapper), and attaches success and error log
 * hooks to the returned Mono or Flux. Most endpoints require a phoneNumber query parameter, which
 * is passed to every service call except the scheduled-run trigger. The log hooks are side effects
 * only: values and errors pass through unchanged, so service errors still reach the framework's
 * error handling.
 */
package com.lanvedor.campaign.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.CampaignScheduleDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.dto.UpdateProgrammedBulkDto;
import com.lanvedor.campaign.dto.UpdateProgrammedBulkRecurrentDto;
import com.lanvedor.campaign.dto.UpdateProgrammedIndividualDto;
import com.lanvedor.campaign.dto.UpdateProgrammedIndividualRecurrentDto;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.service.services.CampaignSchedulerService;
import com.lanvedor.campaign.service.services.CampaignService;

import jakarta.validation.Valid;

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

/**
 * Spring WebFlux controller: handlers return Mono or Flux, and the framework subscribes to them to
 * write the response, so no work in the returned pipelines runs until then.
 */
@RestController
@RequestMapping("/api/campaigns")
public class CampaignController {

    /**
     * Error hooks log only e.getMessage(), so stack traces are not written to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(CampaignController.class);

    /**
     * Handles every operation except the scheduled-run trigger, for both campaigns and templates.
     */
    private final CampaignService campaignService;
    /**
     * Used only by processScheduled.
     */
    private final CampaignSchedulerService schedulerService;
    /**
     * Used only by processScheduled, to turn each result the scheduler emits into a response DTO.
     */
    private final CampaignMapper campaignMapper;

    /**
     * Lists campaigns for one phone number with paging and optional filters. If page or size is
     * missing, the controller passes the defaults 1 and 10 and does no range check of its own. For
     * example, GET /api/campaigns?phoneNumber=X calls the service with (X, 1, 10, null, null).
     * Absent isScheduled and templateName arrive as null, which leaves it to the service to treat
     * null as "no filter".
     */
    @GetMapping
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(
        @RequestParam String phoneNumber,
        @RequestParam(defaultValue = "1") Integer page,
        @RequestParam(defaultValue = "10") Integer size,
        @RequestParam(required = false) Boolean isScheduled,
        @RequestParam(required = false) String templateName) {
        log.info("🚀 [GET /api/campaigns] phone={}, page={}, size={}, isScheduled={}, templateName={}", phoneNumber, page, size, isScheduled, templateName);
        // doOnSuccess also fires when the Mono completes empty, so the success line is logged even
        // when no value is produced.
        return campaignService.findAllPaged(phoneNumber, page, size, isScheduled, templateName)
            .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns] Campañas recuperadas correctamente."))
            .doOnError(e -> log.error("🚨 [GET /api/campaigns] Error al recuperar campañas: {}", e.getMessage()));
    }

    /**
     * Lists templates for a phone number with four optional text filters, each null when absent.
     * Spring ranks the literal path /templates above the /{id} pattern, so GET
     * /api/campaigns/templates reaches this method rather than findById.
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
        log.info("🚀 [GET /api/campaigns/templates] phone={}, name={}, category={}, headerType={}, status={}, page={}, size={}",
            phoneNumber, name, category, headerType, status, page, size);
        // The argument order here (filters first, then page and size) differs from findAllPaged's,
        // so check each service signature when adding parameters.
        return campaignService.getTemplates(phoneNumber, name, category, headerType, status, page, size)
            .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/templates] Plantillas recuperadas."))
            .doOnError(e -> log.error("🚨 [GET /api/campaigns/templates] Error al recuperar plantillas: {}", e.getMessage()));
    }

    /**
     * Returns one campaign by numeric id, scoped by phoneNumber. A non-numeric id fails type
     * conversion before the method runs.
     */
    @GetMapping("/{id}")
    public Mono<CampaignResponseDto> findById(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/campaigns/{}] Consultando detalle de campaña por ID (Phone: {}).", id, phoneNumber);
        // If the service returns an empty Mono, WebFlux writes a response with no body, and the
        // success log still fires.
        return campaignService.findByIdDto(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/{}] Detalle de campaña recuperado.", id))
            .doOnError(e -> log.error("🚨 [GET /api/campaigns/{}] Error al recuperar campaña: {}", id, e.getMessage()));
    }

    /**
     * Returns a paged list of detail rows for one campaign, with the same page and size defaults
     * as the campaign list (1 and 10).
     */
    @GetMapping("/{id}/details")
    public Mono<PagedResponse<CampaignDetailResponseDto>> getCampaignDetails(
        @PathVariable Long id,
        @RequestParam String phoneNumber,
        @RequestParam(defaultValue = "1") Integer page,
        @RequestParam(defaultValue = "10") Integer size) {
        log.info("🚀 [GET /api/campaigns/{}/details] Consultando detalles (envíos) de campaña (Phone: {}, Page: {}, Size: {}).", id, phoneNumber, page, size);
        // The campaign id and phoneNumber go to the service together, so the detail rows are
        // fetched for that phone number's view of the campaign.
        return campaignService.getCampaignDetails(id, phoneNumber, page, size)
            .doOnSuccess(v -> log.info("🏁 [GET /api/campaigns/{}/details] Detalles recuperados.", id))
            .doOnError(e -> log.error("🚨 [GET /api/campaigns/{}/details] Error al recuperar detalles: {}", id, e.getMessage()));
    }

    /**
     * Starts a campaign run on demand and answers 204 No Content once the service Mono completes.
     * Because useInstantQuota has a default of false, an omitted flag is false rather than null
     * when it reaches the service.
     */
    @PostMapping("/{id}/execute")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @com.lanvedor.campaign.utils.audit.AuditOperation("EXECUTE_CAMPAIGN")
    public Mono<Void> executeCampaign(
        @PathVariable Long id,
        @RequestParam String phoneNumber,
        @RequestParam(required = false, defaultValue = "false") Boolean useInstantQuota) {
        log.info("🚀 [POST /api/campaigns/{}/execute] Ejecución manual de campaña solicitada (Phone: {}, useInstantQuota: {}).", id, phoneNumber, useInstantQuota);
        // The success log is written when the service Mono completes, which may come before any
        // message sending the service schedules elsewhere.
        return campaignService.executeCampaign(id, phoneNumber, useInstantQuota)
            .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/{}/execute] Ejecución manual iniciada.", id))
            .doOnError(e -> log.error("🚨 [POST /api/campaigns/{}/execute] Error al ejecutar campaña: {}", id, e.getMessage()));
    }

    /**
     * Triggers processing of scheduled campaigns without any phoneNumber, so it is not limited to
     * one number. The response is a stream with one DTO for each campaign the scheduler emits.
     */
    @PostMapping("/process-scheduled")
    @com.lanvedor.campaign.utils.audit.AuditOperation("PROCESS_SCHEDULED_CAMPAIGNS")
    public Flux<CampaignResponseDto> processScheduled() {
        log.info("🚀 [POST /api/campaigns/process-scheduled] Disparado procesamiento de programadas.");
        // Each element is mapped as it arrives. A Flux has no doOnSuccess, so completion is logged
        // with doOnComplete, which runs only after the last element and never after an error.
        return schedulerService.processScheduledCampaigns()
                .map(campaignMapper::toDto)
                .doOnComplete(() -> log.info("🏁 [POST /api/campaigns/process-scheduled] Procesamiento de programadas completado."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/process-scheduled] Error en procesamiento de programadas: {}", e.getMessage()));
    }

    @PostMapping("/templates")
    @com.lanvedor.campaign.utils.audit.AuditOperation("CREATE_META_TEMPLATE")
    public Mono<JsonNode> createTemplate(@Valid @RequestBody TemplateFormDto templateRequest, @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/campaigns/templates] Solicitud de creación de plantilla Meta: {} (Phone: {})", templateRequest.getName(), phoneNumber);
        // The name used in both log lines is read from the request body, not from the service
        // response.
        return campaignService.createTemplate(templateRequest, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/templates] Plantilla creada con éxito: {}", templateRequest.getName()))
            .doOnError(e -> log.error("🚨 [POST /api/campaigns/templates] Error al crear plantilla: {}", e.getMessage()));
    }

    @PutMapping("/templates/{id}")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_META_TEMPLATE")
    public Mono<JsonNode> updateTemplate(@PathVariable String id, @Valid @RequestBody TemplateFormDto templateRequest, @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/templates/{}] Solicitando actualización de plantilla (Phone: {}).", id, phoneNumber);
        return campaignService.updateTemplate(id, templateRequest, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/templates/{}] Plantilla actualizada.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/templates/{}] Error al actualizar plantilla: {}", id, e.getMessage()));
    }

    /**
     * Updates the locally stored catalog settings for a template, identified by a numeric id, and
     * returns the catalog DTO rather than raw JSON. Spring matches the literal /config suffix, so
     * this does not clash with PUT /templates/{id}.
     */
    @PutMapping("/templates/{id}/config")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_TEMPLATE_CATALOG")
    public Mono<TemplateCatalogResponseDto> updateTemplateConfig(
            @PathVariable Long id,
            @Valid @RequestBody TemplateConfigDto config,
            @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/templates/{}/config] Actualizando configuración de catálogo (Phone: {}).", id, phoneNumber);
        return campaignService.updateTemplateConfig(id, config, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/templates/{}/config] Configuración actualizada.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/templates/{}/config] Error al actualizar configuración: {}", id, e.getMessage()));
    }

    /**
     * Deletes a template by name, not by id. DELETE /templates/{name} is more specific than DELETE
     * /{id}, so requests under /templates never reach the campaign delete.
     */
    @DeleteMapping("/templates/{name}")
    @com.lanvedor.campaign.utils.audit.AuditOperation("DELETE_META_TEMPLATE")
    public Mono<JsonNode> deleteTemplate(@PathVariable String name, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/campaigns/templates/{}] Eliminando plantilla (Phone: {}).", name, phoneNumber);
        return campaignService.deleteTemplate(name, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [DELETE /api/campaigns/templates/{}] Plantilla eliminada.", name))
            .doOnError(e -> log.error("🚨 [DELETE /api/campaigns/templates/{}] Error al eliminar plantilla: {}", name, e.getMessage()));
    }

    /**
     * Deletes a campaign and answers 204 No Content once the service Mono completes. Any value it
     * emits is ignored because the return type is Mono<Void>.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @com.lanvedor.campaign.utils.audit.AuditOperation("DELETE_CAMPAIGN")
    public Mono<Void> delete(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/campaigns/{}] Eliminación lógica de campaña (Phone: {}).", id, phoneNumber);
        return campaignService.delete(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [DELETE /api/campaigns/{}] Campaña eliminada con éxito.", id))
            .doOnError(e -> log.error("🚨 [DELETE /api/campaigns/{}] Error al eliminar campaña: {}", id, e.getMessage()));
    }

    /**
     * Updates a one-time individual scheduled campaign. This endpoint and its three siblings below
     * differ only in DTO type and service method, so a change to one usually belongs in all four.
     */
    @PutMapping("/{id}/programmed-individual")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_PROGRAMMED_INDIVIDUAL_CAMPAIGN")
    public Mono<CampaignResponseDto> updateProgrammedIndividual(
        @PathVariable Long id,
        @RequestBody UpdateProgrammedIndividualDto dto,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/programmed-individual] Actualizando campaña individual programada (Phone: {}).", id, phoneNumber);
        // The service receives the unvalidated body as-is, along with the id and phoneNumber.
        return campaignService.updateProgrammedIndividual(id, dto, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/programmed-individual] Campaña actualizada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/programmed-individual] Error al actualizar campaña: {}", id, e.getMessage()));
    }

    /**
     * Variant for recurring individual campaigns, using its own DTO and service method.
     */
    @PutMapping("/{id}/programmed-individual-recurrent")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_PROGRAMMED_INDIVIDUAL_RECURRENT_CAMPAIGN")
    public Mono<CampaignResponseDto> updateProgrammedIndividualRecurrent(
        @PathVariable Long id,
        @RequestBody UpdateProgrammedIndividualRecurrentDto dto,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/programmed-individual-recurrent] Actualizando campaña individual recurrente (Phone: {}).", id, phoneNumber);
        return campaignService.updateProgrammedIndividualRecurrent(id, dto, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/programmed-individual-recurrent] Campaña actualizada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/programmed-individual-recurrent] Error al actualizar campaña: {}", id, e.getMessage()));
    }

    /**
     * Variant for recurring bulk campaigns.
     */
    @PutMapping("/{id}/programmed-bulk-recurrent")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_PROGRAMMED_BULK_RECURRENT_CAMPAIGN")
    public Mono<CampaignResponseDto> updateProgrammedBulkRecurrent(
        @PathVariable Long id,
        @RequestBody UpdateProgrammedBulkRecurrentDto dto,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/programmed-bulk-recurrent] Actualizando campaña masiva recurrente (Phone: {}).", id, phoneNumber);
        return campaignService.updateProgrammedBulkRecurrent(id, dto, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/programmed-bulk-recurrent] Campaña masiva recurrente actualizada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/programmed-bulk-recurrent] Error al actualizar campaña masiva recurrente: {}", id, e.getMessage()));
    }

    /**
     * Variant for one-time bulk campaigns.
     */
    @PutMapping("/{id}/programmed-bulk")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_PROGRAMMED_BULK_CAMPAIGN")
    public Mono<CampaignResponseDto> updateProgrammedBulk(
        @PathVariable Long id,
        @RequestBody UpdateProgrammedBulkDto dto,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/programmed-bulk] Actualizando campaña masiva programada (Phone: {}).", id, phoneNumber);
        return campaignService.updateProgrammedBulk(id, dto, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/programmed-bulk] Campaña masiva actualizada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/programmed-bulk] Error al actualizar campaña masiva: {}", id, e.getMessage()));
    }

    @PutMapping("/{id}/schedule")
    @com.lanvedor.campaign.utils.audit.AuditOperation("UPDATE_CAMPAIGN_SCHEDULE")
    public Mono<CampaignResponseDto> updateSchedule(
        @PathVariable Long id,
        @Valid @RequestBody CampaignScheduleDto dto,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/schedule] Solicitando actualización de programación (Phone: {}).", id, phoneNumber);
        return campaignService.updateSchedule(id, dto, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/schedule] Programación actualizada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/schedule] Error al actualizar programación: {}", id, e.getMessage()));
    }

    /**
     * Pauses a recurring campaign and returns its updated DTO. PUT is used here, so repeating the
     * request goes through the service again rather than being short-circuited by the controller.
     */
    @PutMapping("/{id}/pause")
    @com.lanvedor.campaign.utils.audit.AuditOperation("PAUSE_RECURRENT_CAMPAIGN")
    public Mono<CampaignResponseDto> pauseRecurrentCampaign(
        @PathVariable Long id,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/pause] Pausando campaña recurrente (Phone: {}).", id, phoneNumber);
        return campaignService.pauseRecurrentCampaign(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/pause] Campaña pausada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/pause] Error al pausar campaña: {}", id, e.getMessage()));
    }

    /**
     * Reverse of pause. It is also a PUT, and the service decides what happens when the campaign
     * is not paused.
     */
    @PutMapping("/{id}/resume")
    @com.lanvedor.campaign.utils.audit.AuditOperation("RESUME_RECURRENT_CAMPAIGN")
    public Mono<CampaignResponseDto> resumeRecurrentCampaign(
        @PathVariable Long id,
        @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/resume] Reanudando campaña recurrente (Phone: {}).", id, phoneNumber);
        return campaignService.resumeRecurrentCampaign(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/resume] Campaña reanudada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/resume] Error al reanudar campaña: {}", id, e.getMessage()));
    }

    /**
     * Cancels a scheduled campaign and answers 204 with no body. Cancel uses PUT /{id}/cancel,
     * while removal uses DELETE /{id}, so the two paths stay separate.
     */
    @PutMapping("/{id}/cancel")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @com.lanvedor.campaign.utils.audit.AuditOperation("CANCEL_CAMPAIGN_SCHEDULED")
    public Mono<Void> cancelCampaign(@PathVariable Long id, @RequestParam String phoneNumber) {
        log.info("🚀 [PUT /api/campaigns/{}/cancel] Cancelación de campaña programada (Phone: {}).", id, phoneNumber);
        return campaignService.cancelCampaign(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [PUT /api/campaigns/{}/cancel] Campaña cancelada con éxito.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/campaigns/{}/cancel] Error al cancelar campaña: {}", id, e.getMessage()));
    }

    /**
     * Lists all executions in a series, with seriesId used as a campaign id for the access check.
     * Unlike the other handlers, this one attaches no success or error log hooks.
     */
    @GetMapping("/series/{seriesId}")
    public Flux<CampaignResponseDto> findBySeriesId(@PathVariable Long seriesId, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/campaigns/series/{}] Consultando ejecuciones de la serie (Phone: {}).", seriesId, phoneNumber);
        // The findById result is discarded and serves only as a gate. If it errors, thenMany never
        // subscribes to the series Flux and the error is returned. If it completes, with or
        // without a value, the series query is subscribed. For example, if findById(5, X) fails,
        // no executions of series 5 are streamed. The series query itself gets no phoneNumber.
        return campaignService.findById(seriesId, phoneNumber).thenMany(campaignService.findBySeriesId(seriesId));
    }


    /**
     * Constructor injection. All three collaborators are stored in final fields and shared by
     * every request.
     */
    public CampaignController(final CampaignService campaignService, final CampaignSchedulerService schedulerService, final CampaignMapper campaignMapper) {
        this.campaignService = campaignService;
        this.schedulerService = schedulerService;
        this.campaignMapper = campaignMapper;
    }
}
