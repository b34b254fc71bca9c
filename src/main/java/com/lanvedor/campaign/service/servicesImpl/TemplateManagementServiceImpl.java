/*
 * Creates, updates and deletes message templates on Meta for a business phone found by its number,
 * keeping the local template catalog in step. Create and update validate the structured DTO fields
 * first. If the header uses a media format, they upload the media to get a handle, call the Meta
 * template service, then re-sync the catalog from Meta. Only after that sync do they write the
 * extra catalog fields onto the row matched by name, language and phone id. Create is idempotent:
 * a catalog row that already holds the request's idempotency key short-circuits the whole Meta
 * flow.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.client.meta.service.services.MetaMediaUploadService;
import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class TemplateManagementServiceImpl implements TemplateManagementService {

    private final BusinessPhoneService businessPhoneService;
    private final MetaMediaUploadService metaMediaUploadService;
    private final MetaTemplateService metaTemplateService;
    private final AuditService auditService;
    private final TemplateCatalogService templateCatalogService;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final MetaSyncService metaSyncService;
    /**
     * Used only to build the small JSON reply returned when an idempotency key is already present
     * in the catalog.
     */
    private final ObjectMapper objectMapper;

    /** Formatos que requieren subida de media a Meta antes de crear la plantilla. */
    private static final Set<String> MEDIA_FORMATS = Set.of("IMAGE", "VIDEO", "DOCUMENT");

    // ─── Crear ────────────────────────────────────────────────────────────────

    @Override
    public Mono<JsonNode> createTemplate(TemplateFormDto templateRequest, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Creando plantilla: {} para el teléfono: {}", templateRequest.getName(), phoneNumber);
        // Validation runs before any reactive work, and its CustomException is turned into an
        // error signal, so callers always see a failed Mono rather than a thrown exception.
        try {
            validateMetaTemplate(templateRequest);
        } catch (CustomException e) {
            return Mono.error(e);
        }

        // An empty phone lookup becomes a NOT_FOUND error, so nothing downstream runs without a
        // phone.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Si ya existe una plantilla con la misma clave de idempotencia, se devuelve sin volver a crearla
                    String idempotencyKey = templateRequest.getIdempotencyKey();
                    // A null or blank key skips the catalog lookup, so every such request goes on
                    // to Meta and may create a new template.
                    Mono<TemplateCatalog> existingCheck = (idempotencyKey != null && !idempotencyKey.isBlank())
                            ? templateCatalogRepository.findByIdempotencyKey(idempotencyKey)
                            : Mono.empty();

                    return existingCheck
                        .flatMap(found -> {
                            log.info("♻️ [IDEMPOTENCY] Plantilla '{}' ya creada (key={}), devolviendo existente", found.getName(), idempotencyKey);
                            // The reply on a hit holds only the stored name and a true
                            // idempotencyHit flag, not the Meta response that a fresh creation
                            // returns.
                            JsonNode hit = objectMapper.createObjectNode()
                                    .put("name", found.getName())
                                    .put("idempotencyHit", true);
                            return Mono.just(hit);
                        })
                        .switchIfEmpty(Mono.defer(() -> {
                            // ── Subir media a Meta si aplica ────────────────────────
                            return resolveMediaHandle(templateRequest, phone)
                                .flatMap(resolvedRequest -> metaTemplateService.createTemplate(phone, resolvedRequest)
                                .flatMap(res -> auditService.log("SYSTEM", "CREATE_TEMPLATE", templateRequest.getName(), "SUCCESS", "Plantilla creada en Meta")
                                        .then(metaSyncService.syncTemplates(phone))
                                        .then(saveExtraCatalogFields(templateRequest, phone.getId()))
                                        .thenReturn(res)))
                                .onErrorResume(e -> {
                                    // This handler covers the media upload, the Meta call, the
                                    // audit entry, the sync and the catalog save, so a failure in
                                    // any of them lands here even if Meta already created the
                                    // template.
                                    log.error("❌ [TEMPLATE-SERVICE] Error al crear plantilla '{}' en Meta: {}", templateRequest.getName(), e.getMessage());
                                    
                                    // Only a MetaApiException with status BAD_REQUEST triggers a
                                    // catalog re-sync; the original error is still re-emitted
                                    // afterwards, so the caller sees the failure either way.
                                    if (e instanceof MetaApiException metaEx && metaEx.getStatus() == HttpStatus.BAD_REQUEST) {
                                        log.warn("⚠️ [TEMPLATE-SERVICE] Conflicto de plantilla detectado, re-sincronizando...");
                                        return metaSyncService.syncTemplates(phone)
                                                .then(Mono.error(e));
                                    }
                                    return Mono.error(e);
                                });
                        }));
                })
                .doOnError(e -> {
                    // Meta API errors are left out here because the creation branch already logged
                    // them; errors such as a missing phone or a failed idempotency lookup are
                    // logged here.
                    if (!(e instanceof MetaApiException)) {
                        log.error("🚨 [TEMPLATE-SERVICE] Error inesperado creando plantilla {}: {}", templateRequest.getName(), e.getMessage());
                    }
                });
    }

    // ─── Eliminar ─────────────────────────────────────────────────────────────

    @Override
    public Mono<JsonNode> deleteTemplate(String name, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Eliminando plantilla: {} para el teléfono: {}", name, phoneNumber);

        // The template is deleted on Meta first, so the local row is removed only after Meta
        // succeeds. If no catalog row matches the name for this phone, the local delete is
        // skipped, but the audit entry and the sync still run. The caller gets Meta's response.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> metaTemplateService.deleteTemplate(phone, name)
                        .flatMap(res -> templateCatalogService.findByName(name, phone.getId())
                                .flatMap(t -> templateCatalogService.delete(t.getId()))
                                .then(auditService.log("SYSTEM", "DELETE_TEMPLATE", name, "SUCCESS", "Plantilla eliminada"))
                                .then(metaSyncService.syncTemplates(phone))
                                .thenReturn(res)))
                .doOnError(e -> log.error("❌ [TEMPLATE-SERVICE] Error al eliminar plantilla {}: {}", name, e.getMessage()));
    }

    // ─── Actualizar ───────────────────────────────────────────────────────────

    @Override
    public Mono<JsonNode> updateTemplate(String id, TemplateFormDto templateRequest, String phoneNumber) {
        log.info("🚀 [TEMPLATE-SERVICE] Actualizando plantilla: {} para el teléfono: {}", id, phoneNumber);
        try {
            // The same structured checks as creation, run before any lookup.
            validateMetaTemplate(templateRequest);
        } catch (CustomException e) {
            return Mono.error(e);
        }

        // The id is parsed inside the flatMap, so a non-numeric id fails as an error signal from
        // Long.parseLong rather than as a thrown exception.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository.findById(Long.parseLong(id))
                        .switchIfEmpty(Mono.error(new CustomException("Plantilla no encontrada: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(template -> {
                            // The template must belong to the phone given in the request;
                            // otherwise the update is refused with FORBIDDEN before Meta is
                            // called.
                            if (!phone.getId().equals(template.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("La plantilla no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            // Meta is addressed by the template's stored metaId, not by the local
                            // numeric id. Unlike creation, this path writes no audit entry and
                            // does not re-sync on a BAD_REQUEST.
                            return resolveMediaHandle(templateRequest, phone)
                                    .flatMap(resolvedRequest -> metaTemplateService.updateTemplate(phone,
                                            template.getMetaId(), resolvedRequest));
                        })
                        .flatMap(res -> metaSyncService.syncTemplates(phone)
                                .then(saveExtraCatalogFields(templateRequest, phone.getId()))
                                .thenReturn(res)))
                .doOnError(e -> log.error("❌ [TEMPLATE-SERVICE] Error al actualizar plantilla Meta {}: {}", id, e.getMessage()));
    }

    // ─── Helpers privados ─────────────────────────────────────────────────────

    /**
     * Si la plantilla usa componentes crudos, los utiliza directamente.
     * Si es header de imagen/video/documento con URL,
     * sube el archivo a Meta y asigna el handle obtenido a headerMediaUrl.
     * Para cualquier otro caso, devuelve el DTO sin modificar.
     */
    private Mono<TemplateFormDto> resolveMediaHandle(TemplateFormDto dto, BusinessPhone phone) {
        // Con componentes crudos no se asume lógica de media
        if (dto.getComponents() != null) {
            // With raw components, the DTO passes through untouched and no upload happens.
            return Mono.just(dto);
        }

        // The format is upper-cased before the lookup, so "image" matches IMAGE. A null format
        // maps to an empty string, which is not in the set.
        if (!MEDIA_FORMATS.contains(dto.getHeaderFormat() != null
                ? dto.getHeaderFormat().toUpperCase() : "")) {
            return Mono.just(dto);
        }
        // A media format with no URL is passed on as is, with no upload attempted.
        if (dto.getHeaderMediaUrl() == null || dto.getHeaderMediaUrl().isBlank()) {
            return Mono.just(dto);
        }

        // Determinar content-type a partir de formato, tipo explícito y url
        String contentType = inferContentType(dto.getHeaderFormat(), dto.getHeaderMediaUrl(), dto.getHeaderContentType());

        log.info("📤 [TEMPLATE-SERVICE] Subiendo media a Meta antes de crear plantilla. URL: {}", dto.getHeaderMediaUrl());
        // The upload needs the phone, since the returned handle is tied to that phone's Meta
        // account.
        return metaMediaUploadService.uploadMedia(dto.getHeaderMediaUrl(), contentType, phone)
                .map(handle -> {
                    // The DTO is changed in place: headerMediaUrl now holds the Meta handle
                    // instead of the URL, and later steps receive this same object.
                    dto.setHeaderMediaUrl(handle);
                    log.info("✅ [TEMPLATE-SERVICE] Handle Meta obtenido: {}", handle);
                    return dto;
                });
    }

    /** Infiere el content-type para el archivo según formato, tipo explícito y extensión en la URL. */
    private String inferContentType(String headerFormat, String url, String explicitContentType) {
        // An explicit content type always wins over the format defaults and the URL extension.
        if (explicitContentType != null && !explicitContentType.isBlank()) {
            // A full MIME type such as "image/gif" is returned unchanged.
            if (explicitContentType.contains("/")) {
                return explicitContentType;
            } else {
                // A bare subtype gets a prefix from the format: VIDEO with "quicktime" gives
                // "video/quicktime", DOCUMENT with "msword" gives "application/msword", and any
                // other format gets "image/".
                if ("VIDEO".equalsIgnoreCase(headerFormat)) return "video/" + explicitContentType;
                if ("DOCUMENT".equalsIgnoreCase(headerFormat)) return "application/" + explicitContentType;
                return "image/" + explicitContentType;
            }
        }
        // Without an explicit type, video and document headers get fixed defaults whatever the URL
        // says.
        if ("VIDEO".equalsIgnoreCase(headerFormat)) return "video/mp4";
        if ("DOCUMENT".equalsIgnoreCase(headerFormat)) return "application/pdf";
        if (url != null) {
            // The URL is matched with contains, not endsWith, so ".png" anywhere in it, even in a
            // query string, gives image/png; png is checked before webp.
            String lower = url.toLowerCase();
            if (lower.contains(".png"))  return "image/png";
            if (lower.contains(".webp")) return "image/webp";
        }
        // This fallback also covers a null URL and image URLs with no recognised extension.
        return "image/jpeg";
    }

    /** Valida todas las reglas de Meta usando los campos estructurados del DTO. */
    @Override
    public void validateMetaTemplate(TemplateFormDto dto) {
        // Si el flujo trae componentes crudos, saltamos la validación estructurada
        if (dto.getComponents() != null) {
            // Raw components skip every structured check below.
            return;
        }

        // A blank header is not checked. A non-blank header must be at most 60 characters and hold
        // at most one placeholder, so "Hola {{1}} y {{2}}" counts 2 and is rejected.
        if (dto.getHeaderText() != null && !dto.getHeaderText().isBlank()) {
            if (dto.getHeaderText().length() > 60) {
                throw new CustomException("El header no puede exceder los 60 caracteres", HttpStatus.BAD_REQUEST);
            }
            if (countPlaceholders(dto.getHeaderText()) > 1) {
                throw new CustomException("El header únicamente puede llevar un {{}}", HttpStatus.BAD_REQUEST);
            }
        }

        // The body is only length-checked; it has no placeholder limit.
        if (dto.getBodyText() != null && !dto.getBodyText().isBlank()) {
            if (dto.getBodyText().length() > 1024) {
                throw new CustomException("El body no puede exceder los 1024 caracteres", HttpStatus.BAD_REQUEST);
            }
        }

        // The footer has the same 60-character limit as the header but must hold no closed
        // placeholder at all.
        if (dto.getFooterText() != null && !dto.getFooterText().isBlank()) {
            if (dto.getFooterText().length() > 60) {
                throw new CustomException("El footer no puede exceder los 60 caracteres", HttpStatus.BAD_REQUEST);
            }
            if (countPlaceholders(dto.getFooterText()) > 0) {
                throw new CustomException("El footer no puede llevar ningún {{}}", HttpStatus.BAD_REQUEST);
            }
        }

        if (dto.getButtons() != null && !dto.getButtons().isEmpty()) {
            if (dto.getButtons().size() > 10) {
                throw new CustomException("Máximo 10 botones permitidos", HttpStatus.BAD_REQUEST);
            }
            
            // These counters are checked only after the loop, so a per-button length error is
            // reported before a duplicate-type error.
            int phoneButtons = 0;
            int copyCodeButtons = 0;
            for (TemplateFormDto.ButtonDto b : dto.getButtons()) {
                // A null text passes; only text longer than 25 characters is rejected.
                if (b.getText() != null && b.getText().length() > 25) {
                    throw new CustomException("La longitud máxima del texto del botón debe ser de 25 caracteres", HttpStatus.BAD_REQUEST);
                }
                if ("PHONE_NUMBER".equalsIgnoreCase(b.getType())) {
                    phoneButtons++;
                    // A null phone number passes here; the button still counts toward the
                    // one-call-button limit.
                    if (b.getPhone_number() != null && b.getPhone_number().length() > 20) {
                        throw new CustomException("La longitud máxima del número de teléfono debe ser de 20 caracteres", HttpStatus.BAD_REQUEST);
                    }
                } else if ("COPY_CODE".equalsIgnoreCase(b.getType())) {
                    copyCodeButtons++;
                }
            }
            
            if (phoneButtons > 1) {
                throw new CustomException("Máximo un botón de tipo llamada por número de teléfono permitido", HttpStatus.BAD_REQUEST);
            }
            if (copyCodeButtons > 1) {
                throw new CustomException("Máximo un botón de tipo código permitido", HttpStatus.BAD_REQUEST);
            }
        }
    }

    /** Persiste los campos extendidos del DTO en la entrada de catálogo recién creada por syncTemplates. */
    private Mono<Void> saveExtraCatalogFields(TemplateFormDto dto, Long phoneId) {
        // If no row matches name, language and phone id, the flatMap is skipped and the Mono
        // completes empty, so nothing is saved and no error is raised.
        return templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(dto.getName(), dto.getLanguage(), phoneId)
                .flatMap(template -> {
                    // These setters copy the DTO values unconditionally, so a null in the request
                    // clears a previously stored value.
                    template.setRequiresResponseDefault(dto.getRequiresResponseDefault());
                    template.setStoreResponseDefault(dto.getStoreResponseDefault());
                    template.setResponseConditionDefault(dto.getResponseConditionDefault());
                    template.setHeaderLocationLat(dto.getHeaderLocationLat());
                    template.setHeaderLocationLon(dto.getHeaderLocationLon());
                    template.setHeaderLocationName(dto.getHeaderLocationName());
                    template.setHeaderLocationAddress(dto.getHeaderLocationAddress());
                    // Persistir la clave de idempotencia para futuras verificaciones
                    if (dto.getIdempotencyKey() != null && !dto.getIdempotencyKey().isBlank()) {
                        template.setIdempotencyKey(dto.getIdempotencyKey());
                    }
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .then();
    }

    /** Cuenta la cantidad de pares {{ }} en un texto. */
    private int countPlaceholders(String text) {
        // Null text counts as zero placeholders.
        if (text == null) return 0;
        int count = 0;
        int index = 0;
        // Each "{{" followed later by a "}}" counts once, and the scan resumes after that "}}".
        // For "{{1}} {{2}}", the opener at 0 closes at 3 and scanning resumes at 5; the opener at
        // 6 closes at 9, giving 2.
        while ((index = text.indexOf("{{", index)) != -1) {
            if (text.indexOf("}}", index + 2) != -1) {
                count++;
                index = text.indexOf("}}", index + 2) + 2;
            } else {
                // An opener with no closing "}}" after it is not counted, and the scan moves past
                // it.
                index += 2;
            }
        }
        return count;
    }
}
