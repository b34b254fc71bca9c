/*
 * Creates, updates and deletes message templates for one business phone. Each operation first
 * resolves the phone by number, then calls the Meta template API, and only after that touches the
 * local catalog and the audit log. When a media header is given as a URL, the file is uploaded
 * first, so the request sent to Meta carries the returned handle instead. After a successful Meta
 * call the Meta JSON is emitted at once. A template sync, plus a write of extra catalog fields for
 * create and update, runs in a detached background subscription whose failures are only logged.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.client.meta.service.services.MetaMediaUploadService;
import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;
import com.lanvedor.campaign.validation.TemplateValidator;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Implementación de la lógica de gestión de plantillas (Catálogo + Meta).
 * Esta capa funciona como un orquestador que coordina entre la API de Meta
 * y nuestra base de datos local.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemplateManagementServiceImpl implements TemplateManagementService {

    /**
     * Turns the caller's phone number into a BusinessPhone. Each of the three template operations
     * fails with NOT_FOUND when this lookup comes back empty.
     */
    private final BusinessPhoneService businessPhoneService;
    private final MetaMediaUploadService metaMediaUploadService;
    private final MetaTemplateService metaTemplateService;
    private final AuditService auditService;
    private final TemplateCatalogService templateCatalogService;
    /**
     * Used directly for the duplicate-name check, the lookup by id on update and the extra-field
     * save. The delete path goes through templateCatalogService instead.
     */
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * This class never inserts catalog rows itself; it relies on syncTemplates. That sync runs
     * after a successful create, update or delete, and also after a 400 from Meta on create.
     */
    private final MetaSyncService metaSyncService;
    private final TemplateValidator templateValidator;

    /**
     * Header formats that require an upload. Lookups upper-case the header format first, so
     * "image" also matches.
     */
    private static final java.util.Set<String> MEDIA_FORMATS = java.util.Set.of("IMAGE", "VIDEO", "DOCUMENT");

    @Override
    public Mono<JsonNode> createTemplate(TemplateFormDto templateRequest, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Creando plantilla: {} para el teléfono: {}", templateRequest.getName(),
                phoneNumber);

        // Create runs in this order: phone lookup, duplicate-name check scoped to that phone,
        // validation, media upload, Meta create, audit log and then the background sync. Any
        // existing row with the same name ends the chain with CONFLICT before anything is sent to
        // Meta.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository.findByNameAndBusinessPhoneId(templateRequest.getName(), phone.getId())
                        .flatMap(existing -> Mono.<BusinessPhone>error(new CustomException(
                                "Ya existe una plantilla con el nombre '" + templateRequest.getName()
                                        + "' para este número.",
                                HttpStatus.CONFLICT, "DUPLICATE_NAME")))
                        .then(Mono.defer(() -> {
                            // This runs inside Mono.defer, so it executes only after the duplicate
                            // check completed empty. A CustomException it throws becomes an error
                            // signal of the returned Mono. That error does not pass through the
                            // onErrorResume below, which wraps only the upload, Meta and audit
                            // steps.
                            templateValidator.validate(templateRequest);
                            // The Meta response is what the caller finally receives. The sync and
                            // extra-field save started in doOnSuccess are subscribed separately on
                            // boundedElastic, so the caller does not wait for them and their
                            // errors never reach it.
                            return resolveMediaHandle(templateRequest, phone)
                                    .flatMap(resolvedRequest -> metaTemplateService.createTemplate(phone, resolvedRequest)
                                            .flatMap(res -> auditService
                                                    .log("SYSTEM", "CREATE_TEMPLATE", templateRequest.getName(), "SUCCESS",
                                                            "Plantilla creada en Meta")
                                                    .doOnSuccess(v -> metaSyncService.syncTemplates(phone)
                                                            .then(saveExtraCatalogFields(templateRequest, phone.getId()))
                                                            .subscribeOn(Schedulers.boundedElastic())
                                                            .subscribe(
                                                                    ignored -> log.info(
                                                                            "✅ [TEMPLATE-SERVICE] Sync background completado: {}",
                                                                            templateRequest.getName()),
                                                                    e -> log.error(
                                                                            "❌ [TEMPLATE-SERVICE] Error en sync background: {}",
                                                                            e.getMessage())))
                                                    .thenReturn(res)))
                                    .onErrorResume(e -> {
                                        // Every error from the upload, the Meta create or the
                                        // audit log lands here and is logged. The original error
                                        // is then re-emitted, after the optional sync below.
                                        log.error("❌ [TEMPLATE-SERVICE] Error al crear plantilla '{}' en Meta: {}",
                                                templateRequest.getName(), e.getMessage());

                                        // A 400 from Meta, which the log treats as a conflict,
                                        // triggers a sync inside the chain before failing. Because
                                        // then() follows that sync, a failing sync propagates its
                                        // own error instead of the Meta one.
                                        if (e instanceof MetaApiException metaEx
                                                && metaEx.getStatus() == HttpStatus.BAD_REQUEST) {
                                            log.warn("⚠️ [TEMPLATE-SERVICE] Conflicto detectado, sincronizando...");
                                            return metaSyncService.syncTemplates(phone).then(Mono.error(e));
                                        }
                                        return Mono.error(e);
                                    });
                        })))
                .doOnError(e -> {
                    // Skips MetaApiException because onErrorResume already logged those. This
                    // branch mainly reports phone-not-found, duplicate-name and validation errors,
                    // which arise outside that block.
                    if (!(e instanceof MetaApiException)) {
                        log.error("🚨 [TEMPLATE-SERVICE] Error inesperado creando plantilla {}: {}",
                                templateRequest.getName(), e.getMessage());
                    }
                });
    }

    @Override
    public Mono<JsonNode> deleteTemplate(String name, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Eliminando plantilla: {} para el teléfono: {}", name, phoneNumber);

        // Meta deletion runs first, and the catalog row and audit entry are touched only after
        // Meta succeeds, so a Meta failure leaves the catalog unchanged. If findByName completes
        // empty, the local delete is skipped and the chain still reaches the audit log and returns
        // the Meta response.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> metaTemplateService.deleteTemplate(phone, name)
                        .flatMap(res -> templateCatalogService.findByName(name, phone.getId())
                                .flatMap(t -> templateCatalogService.delete(t.getId()))
                                .then(auditService.log("SYSTEM", "DELETE_TEMPLATE", name, "SUCCESS", "Plantilla eliminada"))
                                .doOnSuccess(v -> metaSyncService.syncTemplates(phone)
                                        .subscribeOn(Schedulers.boundedElastic())
                                        .subscribe(ignored -> log.info(
                                                "✅ [TEMPLATE-SERVICE] Sync background completado tras eliminar: {}",
                                                name),
                                                e -> log.error("❌ [TEMPLATE-SERVICE] Error en sync background eliminación: {}",
                                                        e.getMessage())))
                                .thenReturn(res)))
                .doOnError(e -> log.error("❌ [TEMPLATE-SERVICE] Error al eliminar plantilla {}: {}", name,
                        e.getMessage()));
    }

    @Override
    public Mono<JsonNode> updateTemplate(String id, TemplateFormDto templateRequest, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Actualizando plantilla: {} para el teléfono: {}", id, phoneNumber);

        // Unlike create, validation here happens eagerly, before any lookup. Only CustomException
        // is turned into an error Mono; any other runtime exception from the validator is thrown
        // straight out of this method.
        try {
            templateValidator.validate(templateRequest);
        } catch (CustomException e) {
            return Mono.error(e);
        }

        // The id must be a decimal long. Long.parseLong runs inside the flatMap lambda, so a value
        // such as "abc" surfaces as a NumberFormatException error signal, and only after the phone
        // lookup succeeded.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository.findById(Long.parseLong(id))
                        .switchIfEmpty(Mono.error(new CustomException("Plantilla no encontrada: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(template -> {
                            // Ownership check: an id that exists but belongs to another phone is
                            // rejected with FORBIDDEN before any upload or Meta call. The Meta
                            // update then addresses the template by its stored metaId, not by the
                            // id passed in.
                            if (!phone.getId().equals(template.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("La plantilla no pertenece al número indicado",
                                        HttpStatus.FORBIDDEN));
                            }
                            return resolveMediaHandle(templateRequest, phone)
                                    .flatMap(resolvedRequest -> metaTemplateService.updateTemplate(phone,
                                            template.getMetaId(), resolvedRequest));
                        })
                        .flatMap(res -> {
                            // Fire-and-forget: the sync runs first so the catalog row is
                            // refreshed, then saveExtraCatalogFields finds that row by name,
                            // language and phone. The Meta response below is returned without
                            // waiting for either step.
                            metaSyncService.syncTemplates(phone)
                                    .then(saveExtraCatalogFields(templateRequest, phone.getId()))
                                    .subscribeOn(Schedulers.boundedElastic())
                                    .subscribe(ignored -> log.info(
                                            "✅ [TEMPLATE-SERVICE] Sync background completado para actualización: {}",
                                            id),
                                            e1 -> log.error(
                                                    "❌ [TEMPLATE-SERVICE] Error en sync background actualización: {}",
                                                    e1.getMessage()));
                            return Mono.just(res);
                        }))
                .doOnError(
                        e1 -> log.error("❌ [TEMPLATE-SERVICE] Error al actualizar plantilla Meta {}: {}", id,
                                e1.getMessage()));
    }

    // =========================================================================
    // HELPER: Sube el media a Meta y resuelve el handle antes de enviar el builder
    // =========================================================================

    /**
     * Si la plantilla tiene un header IMAGE/VIDEO/DOCUMENT con URL,
     * sube el archivo a Meta y reemplaza el headerMediaUrl con el
     * handle que devuelve Meta.
     *
     * Si ya se proporcionaron components, no hace nada.
     */
    private Mono<TemplateFormDto> resolveMediaHandle(TemplateFormDto dto, BusinessPhone phone) {
        // Si se enviaron components, el frontend ya armó todo — no intervenir
        if (dto.getComponents() != null)
            return Mono.just(dto);

        // Solo procesar si el header es de tipo media
        if (!MEDIA_FORMATS.contains(dto.getHeaderFormat() != null ? dto.getHeaderFormat().toUpperCase() : ""))
            return Mono.just(dto);
        // A media format with a null or blank URL passes through unchanged, so the request reaches
        // Meta without any upload.
        if (dto.getHeaderMediaUrl() == null || dto.getHeaderMediaUrl().isBlank())
            return Mono.just(dto);

        // Determinar content type a partir del formato y la extensión del archivo
        String contentType = inferContentType(dto.getHeaderFormat(), dto.getHeaderMediaUrl(),
                dto.getHeaderContentType());
        log.info("📤 [TEMPLATE-SERVICE] Subiendo media a Meta antes de crear plantilla. URL: {}",
                dto.getHeaderMediaUrl());

        // The handle overwrites headerMediaUrl on the same DTO object, so the caller's
        // templateRequest carries the handle afterwards. saveExtraCatalogFields reads that same
        // object but none of its header media fields.
        return metaMediaUploadService.uploadMedia(dto.getHeaderMediaUrl(), contentType, phone)
                .map(handle -> {
                    // Reemplazar la URL por el handle de Meta
                    dto.setHeaderMediaUrl(handle);
                    log.info("✅ [TEMPLATE-SERVICE] Handle Meta obtenido: {}", handle);
                    return dto;
                });
    }

    /**
     * Infiere el content type a partir del sufijo enviado por el frontend
     * (que puede venir como "png", "jpg", "mp4", "video/mp4", "image/png", etc.)
     * o, si no hay sufijo, por el formato del header.
     */
    private String inferContentType(String headerFormat, String url, String explicitContentType) {
        // An explicit value wins over format and URL. A full MIME such as "video/mp4" is returned
        // as given, while a bare suffix is prefixed by format: VIDEO + "mp4" gives "video/mp4",
        // DOCUMENT + "pdf" gives "application/pdf", and any other format + "png" gives
        // "image/png".
        if (explicitContentType != null && !explicitContentType.isBlank()) {
            // Si ya viene como MIME completo, usarlo directamente
            if (explicitContentType.contains("/"))
                return explicitContentType;
            // Si viene solo el sufijo (ej: "png", "mp4", "jpg"), construir el MIME
            if ("VIDEO".equalsIgnoreCase(headerFormat))
                return "video/" + explicitContentType;
            if ("DOCUMENT".equalsIgnoreCase(headerFormat))
                return "application/" + explicitContentType;
            return "image/" + explicitContentType;
        }
        // Inferir por formato si no hay sufijo explícito
        if ("VIDEO".equalsIgnoreCase(headerFormat))
            return "video/mp4";
        if ("DOCUMENT".equalsIgnoreCase(headerFormat))
            return "application/pdf";
        // Only reached for formats other than VIDEO and DOCUMENT. contains() is used, so
        // "photo.PNG?x=1" still yields image/png. A URL with neither ".png" nor ".webp" falls back
        // to image/jpeg, and ".png" is tested before ".webp".
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.contains(".png"))
                return "image/png";
            if (lower.contains(".webp"))
                return "image/webp";
        }
        return "image/jpeg";
    }

    // =========================================================================
    // Métodos de validación (delegan al TemplateValidator)
    // =========================================================================

    /**
     * Valida el DTO de creación de plantilla. Lanza CustomException si hay errores.
     */
    @Override
    public void validateMetaTemplate(TemplateFormDto dto) {
        // Throws rather than returning a Mono, so callers outside a reactive chain get the
        // CustomException directly.
        templateValidator.validate(dto);
    }

    // =========================================================================
    // HELPER: Persiste campos personalizados en TemplateCatalog
    // =========================================================================

    private Mono<Void> saveExtraCatalogFields(TemplateFormDto dto, Long phoneId) {
        // The lookup includes the language, so a row stored under another language is not updated.
        // When no row matches, the Mono is empty and then() completes without saving. Values are
        // copied as given, so a null in the DTO overwrites the stored value.
        return templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(dto.getName(), dto.getLanguage(),
                phoneId)
                .flatMap(template -> {
                    template.setRequiresResponseDefault(dto.getRequiresResponseDefault());
                    template.setStoreResponseDefault(dto.getStoreResponseDefault());
                    template.setResponseConditionDefault(dto.getResponseConditionDefault());
                    template.setHeaderLocationLat(dto.getHeaderLocationLat());
                    template.setHeaderLocationLon(dto.getHeaderLocationLon());
                    template.setHeaderLocationName(dto.getHeaderLocationName());
                    template.setHeaderLocationAddress(dto.getHeaderLocationAddress());
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .then();
    }
}
