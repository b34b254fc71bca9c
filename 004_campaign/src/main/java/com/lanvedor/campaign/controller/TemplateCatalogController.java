/*
 * Exposes the template REST endpoints under /api/templates and hands each request to one of two
 * services: TemplateManagementService for creating a template, and TemplateCatalogService for
 * every other read, update, sync and delete. Each handler logs the request when it is invoked. It
 * returns the service's Mono unchanged apart from logging hooks on success and error, and errors
 * still propagate to the framework. The controller holds no state beyond the two injected
 * services, so calls need no particular order.
 */
package com.lanvedor.campaign.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.LocationDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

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

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/templates")
public class TemplateCatalogController {

  private static final Logger log = LoggerFactory.getLogger(TemplateCatalogController.class);

  private final TemplateCatalogService service;
  private final TemplateManagementService templateManagementService;

  /**
   * Lists templates for one business phone, optionally filtered by status. The page and size
   * values default to 1 and 20 when absent and are passed through as given, so a request with only
   * businessPhoneId=7 reaches the service as findAll(7, null, 1, 20).
   */
  @GetMapping
  public Mono<PagedResponse<TemplateCatalogResponseDto>> findAll(
      @RequestParam Long businessPhoneId,
      @RequestParam(required = false) String status,
      @RequestParam(defaultValue = "1") Integer page,
      @RequestParam(defaultValue = "20") Integer size) {
    log.info(
        "🚀 [GET /api/templates] businessPhoneId={}, status={}, page={}, size={}",
        businessPhoneId,
        status,
        page,
        size);
    // doOnSuccess also fires when the Mono completes empty, with a null value, so the completion
    // log does not prove that a page was found. doOnError only logs, and the error still reaches
    // the client.
    return service
        .findAll(businessPhoneId, status, page, size)
        .doOnSuccess(v -> log.info("🏁 [GET /api/templates] Plantillas recuperadas."))
        .doOnError(e -> log.error("🚨 [GET /api/templates] Error: {}", e.getMessage()));
  }

  @GetMapping("/{id}")
  public Mono<TemplateCatalogResponseDto> findById(@PathVariable Long id) {
    log.info("🚀 [GET /api/templates/{}] Consultando detalle.", id);
    return service
        .findByIdResponse(id)
        .doOnSuccess(v -> log.info("🏁 [GET /api/templates/{}] Detalle recuperado.", id))
        .doOnError(e -> log.error("🚨 [GET /api/templates/{}] Error: {}", id, e.getMessage()));
  }

  @PutMapping("/{id}/config")
  @AuditOperation("UPDATE_TEMPLATE_CONFIG")
  public Mono<TemplateCatalog> updateConfig(
      @PathVariable Long id, @Valid @RequestBody TemplateConfigDto config) {
    log.info("🚀 [PUT /api/templates/{}/config] Actualizando configuración local.", id);
    return service
        .updateTemplateConfig(id, config)
        .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}/config] Config actualizada.", id))
        .doOnError(
            e -> log.error("🚨 [PUT /api/templates/{}/config] Error: {}", id, e.getMessage()));
  }

  @PutMapping("/{id}/location")
  @AuditOperation("UPDATE_TEMPLATE_LOCATION")
  public Mono<TemplateCatalog> updateLocation(
      @PathVariable Long id, @RequestBody LocationDto location) {
    log.info("🚀 [PUT /api/templates/{}/location] Actualizando ubicación pre-configurada.", id);
    return service
        .updateLocation(id, location)
        .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}/location] Ubicación guardada.", id))
        .doOnError(
            e -> log.error("🚨 [PUT /api/templates/{}/location] Error: {}", id, e.getMessage()));
  }

  /**
   * Triggers a sync for one business phone. Because the method returns Mono<Void> with NO_CONTENT,
   * a successful run answers 204 with no body.
   */
  @PostMapping("/sync/{businessPhoneId}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @AuditOperation("SYNC_TEMPLATE_CATALOG")
  public Mono<Void> sync(@PathVariable Long businessPhoneId) {
    log.info(
        "🚀 [POST /api/templates/sync/{}] Sincronización manual solicitada.", businessPhoneId);
    return service
        .syncByBusinessPhone(businessPhoneId)
        .doOnSuccess(v -> log.info("🏁 [POST /api/templates/sync/{}] Sync completado.", businessPhoneId))
        .doOnError(
            e -> log.error("🚨 [POST /api/templates/sync/{}] Error: {}", businessPhoneId, e.getMessage()));
  }

  /**
   * Deletes through service.delete, which is distinct from the /{id}/meta route that calls
   * deleteFromMeta. Both answer 204 on success.
   */
  @DeleteMapping("/{id}")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @AuditOperation("DELETE_TEMPLATE_CATALOG")
  public Mono<Void> delete(@PathVariable Long id) {
    log.info("🚀 [DELETE /api/templates/{}] Eliminando plantilla del catálogo.", id);
    return service
        .delete(id)
        .doOnSuccess(v -> log.info("🏁 [DELETE /api/templates/{}] Plantilla eliminada.", id))
        .doOnError(e -> log.error("🚨 [DELETE /api/templates/{}] Error: {}", id, e.getMessage()));
  }

  /**
   * Creation is the only operation routed to TemplateManagementService, and it is keyed by a
   * phoneNumber string rather than a businessPhoneId. A success answers 201 with the JsonNode the
   * service returns.
   */
  @PostMapping
  @ResponseStatus(HttpStatus.CREATED)
  @AuditOperation("CREATE_TEMPLATE_META")
  public Mono<JsonNode> createTemplate(
      @RequestParam String phoneNumber, @RequestBody TemplateFormDto dto) {
    log.info(
        "🚀 [POST /api/templates] Creando plantilla '{}' en Meta (phone: {}).",
        dto.getName(),
        phoneNumber);
    return templateManagementService
        .createTemplate(dto, phoneNumber)
        .doOnSuccess(
            v -> log.info("🏁 [POST /api/templates] Plantilla '{}' creada en Meta.", dto.getName()))
        .doOnError(e -> log.error("🚨 [POST /api/templates] Error: {}", e.getMessage()));
  }

  /**
   * Shares its path with GET and DELETE /{id} and is told apart by HTTP method. The update goes
   * through the catalog service's updateOnMeta and returns its JsonNode unchanged.
   */
  @PutMapping("/{id}")
  @AuditOperation("UPDATE_TEMPLATE_META")
  public Mono<JsonNode> updateTemplate(@PathVariable Long id, @RequestBody TemplateFormDto dto) {
    log.info("🚀 [PUT /api/templates/{}] Actualizando plantilla en Meta.", id);
    return service
        .updateOnMeta(id, dto)
        .doOnSuccess(v -> log.info("🏁 [PUT /api/templates/{}] Plantilla actualizada en Meta.", id))
        .doOnError(e -> log.error("🚨 [PUT /api/templates/{}] Error: {}", id, e.getMessage()));
  }

  @DeleteMapping("/{id}/meta")
  @ResponseStatus(HttpStatus.NO_CONTENT)
  @AuditOperation("DELETE_TEMPLATE_META")
  public Mono<Void> deleteFromMeta(@PathVariable Long id) {
    log.info("🚀 [DELETE /api/templates/{}/meta] Eliminando plantilla de Meta y catálogo.", id);
    return service
        .deleteFromMeta(id)
        .doOnSuccess(v -> log.info("🏁 [DELETE /api/templates/{}/meta] Plantilla eliminada de Meta.", id))
        .doOnError(
            e ->
                log.error(
                    "🚨 [DELETE /api/templates/{}/meta] Error: {}", id, e.getMessage()));
  }

  public TemplateCatalogController(
      final TemplateCatalogService service,
      final TemplateManagementService templateManagementService) {
    this.service = service;
    this.templateManagementService = templateManagementService;
  }
}
