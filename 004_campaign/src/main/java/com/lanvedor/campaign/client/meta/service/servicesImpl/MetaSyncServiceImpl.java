/*
 * Copies phone-number and template data from Meta into the local BusinessPhone and TemplateCatalog
 * repositories. Phone sync finds Meta's entry for each phone with a WABA id and copies its name,
 * number, status, health, messaging tier, derived daily limit and app id, then saves the phone. If
 * a phone fails, it is marked INACTIVE and UNHEALTHY with the error details instead of the error
 * propagating. Template sync loads each active phone's templates and matches them to catalog rows
 * by Meta id or by name, language and phone. It rewrites the fields only when something differs,
 * but always stamps lastSyncAt and saves. Template errors for one phone are logged and swallowed,
 * so the remaining phones still run.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.client.meta.service.services.MetaWabaService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class MetaSyncServiceImpl implements MetaSyncService {

    private final MetaWabaService metaWabaService;
    private final MetaTemplateService metaTemplateService;
    private final BusinessPhoneRepository businessPhoneRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final ObjectMapper objectMapper;

    // ─────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────

    /**
     * Extrae el tipo de cabecera (TEXT, IMAGE, VIDEO, DOCUMENT, etc.) de los
     * components de una plantilla de Meta.
     * Devuelve null si no hay cabecera definida en la plantilla.
     */
    private String extractHeaderType(JsonNode components) {
        // A missing or non-array components node means there is no header, so null is returned.
        if (components == null || !components.isArray())
            return null;

        // Only the first component whose type is HEADER (compared case-insensitively) is used;
        // later headers are ignored.
        for (JsonNode component : components) {
            if ("HEADER".equalsIgnoreCase(component.path("type").asText(null))) {
                // El tipo de cabecera viene en "format"
                String format = component.path("format").asText(null);
                // A header "image" gives "IMAGE"; a HEADER component with no "format" field gives
                // null.
                return format != null ? format.toUpperCase() : null;
            }
        }
        return null;
    }

    /**
     * Mapea el messaging_limit_tier de Meta al límite diario de mensajes.
     * TIER_UNLIMITED usa 1M como techo práctico.
     */
    private Integer parseDailyLimit(String tier) {
        // Input is upper-cased first, so "tier_1k" gives 1000; null or any tier not listed gives
        // null, which clears the daily limit.
        if (tier == null)
            return null;
        return switch (tier.toUpperCase()) {
            case "TIER_50" -> 50;
            case "TIER_250" -> 250;
            case "TIER_1K" -> 1000;
            case "TIER_10K" -> 10000;
            case "TIER_100K" -> 100000;
            case "TIER_UNLIMITED" -> 1000000;
            default -> null;
        };
    }

    @Override
    public Mono<Void> syncPhoneNumbers() {
        log.info("🔄 [PHONE-SYNC] Iniciando sincronización de teléfonos con Meta...");
        // Phones without a WABA id are filtered out here; flatMap syncs the rest concurrently, and
        // since syncPhone recovers from its own errors, one failing phone does not stop the
        // others.
        return businessPhoneRepository.findAll()
                .filter(p -> p.getWabaId() != null && !p.getWabaId().isBlank())
                .flatMap(this::syncPhone)
                .then()
                .doOnSuccess(v -> log.info("✅ [PHONE-SYNC] Sincronización de teléfonos finalizada."))
                .doOnError(e -> log.error("❌ [PHONE-SYNC] Error sincronizando teléfonos: {}", e.getMessage()));
    }

    @Override
    public Mono<Void> syncPhone(BusinessPhone phone) {
        // The same guard as in syncPhoneNumbers, for callers that pass a phone directly.
        if (phone.getWabaId() == null || phone.getWabaId().isBlank()) {
            return Mono.empty();
        }

        log.info("🔄 [PHONE-SYNC] Sincronizando datos para: {} (WABA: {})", phone.getName(), phone.getWabaId());
        return metaWabaService.getPhoneNumbers(phone)
                .flatMap(response -> {
                    // An empty or missing list completes without saving, so the stored phone is
                    // left untouched.
                    if (response == null || response.getData() == null || response.getData().isEmpty()) {
                        return Mono.empty();
                    }

                    // Buscamos el número que coincida con el ID de este BusinessPhone
                    return Flux.fromIterable(response.getData())
                            .filter(metaPhone -> {
                                // Si ya tenemos phoneId, comparamos
                                if (phone.getPhoneId() != null && !phone.getPhoneId().isBlank()) {
                                    // With a known phoneId only the exact match passes; with none,
                                    // every entry passes and next() takes the first one Meta
                                    // listed. If nothing matches, the chain is empty and nothing
                                    // is saved.
                                    return metaPhone.getId() != null && metaPhone.getId().equals(phone.getPhoneId());
                                }
                                return true; // Si no tenemos ID, tomamos el primero
                            })
                            .next()
                            .flatMap(metaPhone -> {
                                // phoneId is only filled when it is missing, never overwritten.
                                if (phone.getPhoneId() == null || phone.getPhoneId().isBlank()) {
                                    phone.setPhoneId(metaPhone.getId());
                                }

                                if (metaPhone.getVerifiedName() != null) {
                                    phone.setVerifiedName(metaPhone.getVerifiedName());
                                }
                                if (metaPhone.getDisplayPhoneNumber() != null) {
                                    phone.setDisplayPhoneNumber(metaPhone.getDisplayPhoneNumber());

                                    // Autocompletar campo phoneNumber si está vacío
                                    if (phone.getPhoneNumber() == null || phone.getPhoneNumber().isBlank()) {
                                        // \D removes every non-digit, so a display number "+1
                                        // 555-0100" is stored as "15550100"; this runs only when
                                        // phoneNumber is blank.
                                        String cleanNumber = metaPhone.getDisplayPhoneNumber().replaceAll("\\D", "");
                                        phone.setPhoneNumber(cleanNumber);
                                    }
                                }
                                if (metaPhone.getStatus() != null) {
                                    phone.setStatus(metaPhone.getStatus());
                                }

                                // Actualizar salud según el quality rating
                                if ("RED".equalsIgnoreCase(metaPhone.getQualityRating())) {
                                    // Only RED marks the phone unhealthy; any other rating,
                                    // including null, sets HEALTHY.
                                    phone.setHealthStatus("UNHEALTHY");
                                } else {
                                    phone.setHealthStatus("HEALTHY");
                                }

                                // 📊 Actualizar tier de mensajería y límite diario derivado
                                String tier = metaPhone.getMessagingLimitTier() != null
                                        ? metaPhone.getMessagingLimitTier()
                                        : "TIER_250";
                                // A missing tier is stored as TIER_250, so the daily limit becomes
                                // 250.
                                phone.setMessagingLimitTier(tier);
                                phone.setDailyLimit(parseDailyLimit(tier));
                                log.info("📊 [PHONE-SYNC] Límite diario establecido: {} → {} msg/día ({})",
                                        phone.getName(), phone.getDailyLimit(), tier);

                                // Enriquecer con App ID dinámicamente usando el metaWabaService
                                return metaWabaService.getAppDetails(phone.getApiToken(), null)
                                        .map(app -> {
                                            // appId is only replaced when the lookup returns an
                                            // id; an empty lookup still reaches the save through
                                            // defaultIfEmpty.
                                            if (app != null && app.getId() != null) {
                                                phone.setAppId(app.getId());
                                                log.info("📱 [PHONE-SYNC] App ID recuperado dinámicamente: {}",
                                                        app.getId());
                                            }
                                            return phone;
                                        })
                                        .defaultIfEmpty(phone)
                                        .flatMap(p -> {
                                            // updatedAt is stamped on every successful sync, even
                                            // when no field changed.
                                            p.setUpdatedAt(LocalDateTime.now());
                                            return businessPhoneRepository.save(p);
                                        });
                            });
                }).then()
                .onErrorResume(e -> {
                    // This covers failures from the phone lookup, the app lookup and the save
                    // alike.
                    log.error("❌ [PHONE-SYNC] Error al sincronizar teléfono '{}' con Meta: {}", phone.getName(),
                            e.getMessage());

                    // 🛡️ AISLAMIENTO DE ERROR: Marcamos como INACTIVE y UNHEALTHY
                    phone.setHealthStatus("UNHEALTHY");
                    phone.setStatus("INACTIVE");
                    // A MetaApiException stores its HTTP status as text, such as "429", and its
                    // body cut to 500 characters; other errors store "SYNC_ERROR" and their
                    // message.
                    if (e instanceof MetaApiException mae) {
                        phone.setLastErrorCode(mae.getStatus() != null ? String.valueOf(mae.getStatus().value())
                                : "ERROR");
                        phone.setLastErrorMessage(truncate(mae.getErrorBody(), 500));
                    } else {
                        phone.setLastErrorCode("SYNC_ERROR");
                        phone.setLastErrorMessage(truncate(e.getMessage(), 500));
                    }
                    phone.setUpdatedAt(LocalDateTime.now());

                    // If this save itself fails, that error is not caught and leaves syncPhone.
                    return businessPhoneRepository.save(phone)
                            .doOnSuccess(
                                    p -> log.warn(
                                            "⚠️ [PHONE-SYNC] Teléfono '{}' marcado como INACTIVE por error de sincronización.",
                                            p.getName()))
                            .then();
                });
    }

    private String truncate(String value, int maxLength) {
        if (value == null)
            return null;
        // A 600-character message keeps only its first 500 characters; shorter values are returned
        // unchanged.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    @Override
    public Mono<Void> syncTemplates() {
        log.info("🔄 [TEMPLATE-SYNC] Iniciando sincronización de plantillas de todas las cuentas...");
        // Unlike phone sync, this walks only the phones that findAllActive returns, and runs them
        // concurrently.
        return businessPhoneRepository.findAllActive()
                .flatMap(this::syncTemplates)
                .then()
                .doOnSuccess(v -> log.info("✅ [TEMPLATE-SYNC] Sincronización completa finalizada."));
    }

    @Override
    public Mono<Void> syncTemplates(BusinessPhone phone) {
        // A phone without a WABA id has no templates to fetch and completes empty.
        if (phone.getWabaId() == null || phone.getWabaId().isBlank()) {
            return Mono.empty();
        }

        log.info("🔄 [TEMPLATE-SYNC] Sincronizando plantillas para: {} (WABA: {})", phone.getName(), phone.getWabaId());
        return metaTemplateService.getTemplates(phone)
                .flatMapMany(response -> {
                    // A null response or null data list yields no templates, so nothing is written
                    // for this phone.
                    if (response == null || response.getData() == null) {
                        return Flux.empty();
                    }
                    return Flux.fromIterable(response.getData());
                })
                .flatMap(metaTemplate -> {
                    // Buscar si ya existe por metaId o por nombre+idioma+businessPhoneId
                    Mono<TemplateCatalog> findMono;
                    // Lookup by Meta id comes first; the name, language and phone fallback lets a
                    // row saved without a Meta id be updated instead of duplicated.
                    if (metaTemplate.getId() != null) {
                        findMono = templateCatalogRepository.findByMetaId(metaTemplate.getId())
                                .switchIfEmpty(templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(
                                        metaTemplate.getName(), metaTemplate.getLanguage(), phone.getId()));
                    } else {
                        findMono = templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(
                                metaTemplate.getName(), metaTemplate.getLanguage(), phone.getId());
                    }

                    // When nothing is found, a fresh TemplateCatalog with a null id stands in,
                    // which isNew detects and save then inserts.
                    return findMono
                            .defaultIfEmpty(new TemplateCatalog())
                            .flatMap(existing -> {
                                boolean isNew = existing.getId() == null;
                                // Meta id, status, category, quality score and components are
                                // compared; components use JsonNode equality, so the whole tree is
                                // compared by value.
                                boolean hasChanged = false;

                                // Mapear componentes a JsonNode
                                JsonNode newComponents = objectMapper.valueToTree(metaTemplate.getComponents());

                                // Extraer quality_score como String (Meta lo devuelve como quality_score.score)
                                String newQualityScore = metaTemplate.getQuality_score() != null
                                        ? metaTemplate.getQuality_score().getScore()
                                        : null;

                                // Comparación exhaustiva de campos para detectar cambios
                                if (isNew ||
                                        !Objects.equals(metaTemplate.getId(), existing.getMetaId()) ||
                                        !metaTemplate.getStatus().equals(existing.getStatus()) ||
                                        !metaTemplate.getCategory().equals(existing.getCategory()) ||
                                        !Objects.equals(newQualityScore, existing.getQualityScore()) ||
                                        !newComponents.equals(existing.getComponents())) {
                                    hasChanged = true;
                                }

                                // On a change, every mapped field is rewritten, and the header
                                // type is derived again from the new components.
                                if (hasChanged) {
                                    existing.setBusinessPhoneId(phone.getId());
                                    existing.setMetaId(metaTemplate.getId());
                                    existing.setName(metaTemplate.getName());
                                    existing.setStatus(metaTemplate.getStatus());
                                    existing.setCategory(metaTemplate.getCategory());
                                    existing.setLanguage(metaTemplate.getLanguage());
                                    existing.setQualityScore(newQualityScore);
                                    existing.setComponents(newComponents);
                                    // Mapear tipo de cabecera automáticamente
                                    existing.setHeaderType(extractHeaderType(newComponents));
                                    existing.setUpdatedAt(LocalDateTime.now());
                                    log.debug("📝 [TEMPLATE-SYNC] Cambios detectados en plantilla {}. Actualizando...",
                                            metaTemplate.getName());
                                }

                                // lastSyncAt is stamped and the row saved for every template, so
                                // each run writes all templates even when none changed.
                                existing.setLastSyncAt(LocalDateTime.now());
                                return templateCatalogRepository.save(existing);
                            });
                })
                .then()
                .doOnSuccess(v -> log.info("✅ [TEMPLATE-SYNC] Sincronización exitosa para: {}", phone.getName()))
                .onErrorResume(e -> {
                    // Returning empty here ends this phone's sync quietly, so syncTemplates() goes
                    // on with the other phones.
                    log.error("❌ [TEMPLATE-SYNC] Error sincronizando plantillas para '{}' (WABA: {}): {}. Continuando con los demás números...",
                            phone.getName(), phone.getWabaId(), e.getMessage());
                    return Mono.empty();
                });
    }
}
