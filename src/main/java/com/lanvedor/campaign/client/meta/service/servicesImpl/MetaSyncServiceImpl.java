/*
 * Pulls WhatsApp Business phone and template data from Meta and writes it into the local
 * BusinessPhone and TemplateCatalog repositories. Phone sync reads phones from findAllActive,
 * keeps those with a WABA id and runs syncPhone on each. syncPhone matches the phone against
 * Meta's number list, updates it, adds an app id and saves it, or marks it INACTIVE when something
 * fails. Template sync runs per phone: each Meta template is matched to a catalog row, its fields
 * are copied only when they differ, any FLOW button is linked to a local flow, and the row is
 * saved. A failure for one phone is logged and swallowed so the other phones still sync.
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
import com.lanvedor.campaign.repository.FlowRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class MetaSyncServiceImpl implements MetaSyncService {

    private final MetaWabaService metaWabaService;
    private final MetaTemplateService metaTemplateService;
    private final BusinessPhoneRepository businessPhoneRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * Used only by applyFlowLink, to turn the flow_id of a template's FLOW button into the id of a
     * local flow.
     */
    private final FlowRepository flowRepository;
    /**
     * Turns Meta's template components into a JsonNode tree, so they can be compared with the
     * stored components and scanned for HEADER and FLOW entries.
     */
    private final ObjectMapper objectMapper;

    /**
     * Lee el HEADER del array JSON de components y devuelve en mayúsculas
     * su format. null si no hay HEADER.
     */
    private String extractHeaderType(JsonNode components) {
        // Only the first HEADER component counts, and its type is matched ignoring case. For
        // example, a component with type header and format image yields IMAGE, while a HEADER
        // without a format yields null.
        if (components == null || !components.isArray()) return null;
        for (JsonNode c : components) {
            if ("HEADER".equalsIgnoreCase(c.path("type").asText(null))) {
                String format = c.path("format").asText(null);
                return format != null ? format.toUpperCase() : null;
            }
        }
        return null;
    }

    /**
     * Inspecciona el array JSON de components buscando un botón FLOW.
     * Si lo encuentra, resuelve el flow local por su flow_id de Meta y asigna
     * el flowId y flowNavigateScreen a la entidad.
     * Si no hay botón FLOW, limpia ambos campos.
     */
    private Mono<TemplateCatalog> applyFlowLink(TemplateCatalog entity, JsonNode components) {
        JsonNode flowButton = findFlowButton(components);

        // With no FLOW button both link fields are cleared, so a template whose button was removed
        // in Meta loses its stale link.
        if (flowButton == null) {
            entity.setFlowId(null);
            entity.setFlowNavigateScreen(null);
            return Mono.just(entity);
        }

        // The screen is set before flow_id is checked, so a button with navigate_screen but no
        // flow_id keeps the screen and gets a null flowId.
        entity.setFlowNavigateScreen(flowButton.path("navigate_screen").asText(null));

        String metaFlowId = flowButton.path("flow_id").asText(null);
        if (metaFlowId == null || metaFlowId.isBlank()) {
            entity.setFlowId(null);
            return Mono.just(entity);
        }

        // If no local flow has this Meta id, defaultIfEmpty returns the entity unchanged, so any
        // flowId it already held is kept rather than cleared.
        return flowRepository.findByMetaFlowId(metaFlowId)
                .map(flow -> {
                    entity.setFlowId(flow.getId());
                    return entity;
                })
                .defaultIfEmpty(entity);
    }

    /**
     * Busca el botón de tipo FLOW dentro del array de components de Meta.
     * Devuelve null si no existe.
     */
    private JsonNode findFlowButton(JsonNode components) {
        // Walks every BUTTONS component in order and returns the first button whose type is FLOW,
        // ignoring case. Components whose buttons field is missing or not an array are skipped.
        if (components == null || !components.isArray()) return null;
        for (JsonNode component : components) {
            if (!"BUTTONS".equalsIgnoreCase(component.path("type").asText(null))) continue;
            JsonNode buttons = component.path("buttons");
            if (!buttons.isArray()) continue;
            for (JsonNode button : buttons) {
                if ("FLOW".equalsIgnoreCase(button.path("type").asText(null))) {
                    return button;
                }
            }
        }
        return null;
    }

    // ─── Phone Number Sync ────────────────────────────────────────────────────

    /**
     * Maps Meta's messaging tier string to a daily send limit.
     *   TIER_50        →        50 msg/day
     *   TIER_250       →       250 msg/day
     *   TIER_1K        →     1,000 msg/day
     *   TIER_10K       →    10,000 msg/day
     *   TIER_100K      →   100,000 msg/day
     *   TIER_UNLIMITED → 1,000,000 msg/day
     * Unknown tiers map to null.
     */
    private Integer parseDailyLimit(String tier) {
        // Matching ignores case, so 'tier_1k' maps to 1000; any string outside the six known tiers
        // gives null.
        if (tier == null) return null;
        return switch (tier.toUpperCase()) {
            case "TIER_50"        -> 50;
            case "TIER_250"       -> 250;
            case "TIER_1K"        -> 1_000;
            case "TIER_10K"       -> 10_000;
            case "TIER_100K"      -> 100_000;
            case "TIER_UNLIMITED" -> 1_000_000;
            default               -> null;
        };
    }

    @Override
    public Mono<Void> syncPhoneNumbers() {
        // syncPhone recovers from its own errors, so the doOnError below mostly sees failures of
        // the findAllActive query itself. The filter drops phones without a WABA id before
        // syncPhone is subscribed.
        log.info("🔄 [PHONE-SYNC] Iniciando sincronización de teléfonos con Meta...");

        // All phones with a WABA are synced, including inactive ones, so a phone deactivated by an
        // earlier error can recover; deleted ones stay deleted. flatMap runs phones concurrently.
        return businessPhoneRepository.findAllActive()
            .filter(p -> p.getWabaId() != null && !p.getWabaId().isBlank())
            .flatMap(this::syncPhone)
            .then()
            .doOnSuccess(v -> log.info("✅ [PHONE-SYNC] Sincronización de teléfonos finalizada."))
            .doOnError(e -> log.error("❌ [PHONE-SYNC] Error sincronizando teléfonos: {}", e.getMessage()));
    }

    @Override
    public Mono<Void> syncPhone(BusinessPhone phone) {
        // The same guard is repeated here because syncPhone is public and can be called for a
        // single phone outside the bulk sync.
        if (phone.getWabaId() == null || phone.getWabaId().isBlank()) {
            return Mono.empty();
        }

        log.info("🔄 [PHONE-SYNC] Sincronizando datos para: {} (WABA: {})", phone.getName(), phone.getWabaId());

        return metaWabaService.getPhoneNumbers(phone)
            .flatMap(response -> {
                // A null response or an empty data list completes empty, so then() finishes
                // without a save and the phone is left untouched.
                if (response == null || response.getData() == null || response.getData().isEmpty()) {
                    return Mono.empty();
                }
                return Flux.fromIterable(response.getData())
                    .filter(meta -> {
                        // With a stored phoneId, only the Meta entry with the same id qualifies.
                        // Without one, next() takes the first number Meta lists. When nothing
                        // matches the chain completes empty and nothing is saved.
                        if (phone.getPhoneId() != null && !phone.getPhoneId().isBlank()) {
                            return meta.getId() != null && meta.getId().equals(phone.getPhoneId());
                        }
                        return true;
                    })
                    .next()
                    .flatMap(metaPhone -> {
                        // Meta's id is adopted only when none is stored, so a phoneId that is
                        // already set is never overwritten.
                        if (phone.getPhoneId() == null || phone.getPhoneId().isBlank()) {
                            phone.setPhoneId(metaPhone.getId());
                        }

                        if (metaPhone.getVerifiedName() != null) {
                            phone.setVerifiedName(metaPhone.getVerifiedName());
                        }

                        if (metaPhone.getDisplayPhoneNumber() != null) {
                            phone.setDisplayPhoneNumber(metaPhone.getDisplayPhoneNumber());
                            // Digits are stripped from the display number only to fill an empty
                            // phoneNumber; for example, '+1 555-010-9999' becomes '15550109999'.
                            if (phone.getPhoneNumber() == null || phone.getPhoneNumber().isBlank()) {
                                String cleanNumber = metaPhone.getDisplayPhoneNumber().replaceAll("\\D", "");
                                phone.setPhoneNumber(cleanNumber);
                            }
                        }

                        if (metaPhone.getStatus() != null) {
                            phone.setStatus(metaPhone.getStatus());
                        }

                        // Only GREEN and RED change healthStatus. Any other rating, or null, keeps
                        // the previous value, so a phone marked UNHEALTHY by an earlier error
                        // stays that way until Meta rates it GREEN.
                        if ("GREEN".equalsIgnoreCase(metaPhone.getQualityRating())) {
                            phone.setHealthStatus("HEALTHY");
                        } else if ("RED".equalsIgnoreCase(metaPhone.getQualityRating())) {
                            phone.setHealthStatus("UNHEALTHY");
                        }

                        // When auto-sync is on, a missing tier falls back to TIER_250, giving a
                        // daily limit of 250. An unrecognized tier string is stored as is, but it
                        // sets dailyLimit to null.
                        if (phone.isAutoSyncLimits()) {
                            String tier = metaPhone.getMessagingLimitTier() != null
                                ? metaPhone.getMessagingLimitTier()
                                : "TIER_250";
                            phone.setMessagingLimitTier(tier);
                            phone.setDailyLimit(parseDailyLimit(tier));
                            log.info("📊 [PHONE-SYNC] Límite diario establecido: {} → {} msg/día ({})",
                                phone.getName(), phone.getDailyLimit(), tier);
                        } else {
                            log.info("⏭️ [PHONE-SYNC] auto_sync_limits=false para '{}': messaging_limit_tier y daily_limit no se actualizan.",
                                phone.getName());
                        }

                        // The app lookup uses the phone's own token. If it completes empty,
                        // defaultIfEmpty still lets the phone be saved. If it errors, the
                        // onErrorResume below marks the phone INACTIVE.
                        return metaWabaService.getAppDetails(phone.getApiToken(), null)
                            .map(app -> {
                                if (app != null && app.getId() != null) {
                                    phone.setAppId(app.getId());
                                    log.info("📱 [PHONE-SYNC] App ID recuperado dinámicamente: {}", app.getId());
                                }
                                return phone;
                            })
                            .defaultIfEmpty(phone)
                            .flatMap(p -> {
                                // updatedAt is stamped on every successful sync, even when no
                                // field changed.
                                p.setUpdatedAt(LocalDateTime.now());
                                return businessPhoneRepository.save(p);
                            });
                    });
            })
            .then()
            .onErrorResume(e -> {
                // An error from any earlier step, whether a Meta call or the save, ends up here.
                // The phone is flagged UNHEALTHY and INACTIVE and the error details are recorded.
                // The chain then completes normally, so syncPhoneNumbers moves on to the other
                // phones.
                log.error("❌ [PHONE-SYNC] Error al sincronizar teléfono '{}' con Meta: {}", phone.getName(), e.getMessage());

                phone.setHealthStatus("UNHEALTHY");
                phone.setStatus("INACTIVE");

                if (e instanceof MetaApiException mae) {
                    // For a Meta API error the HTTP status code is stored, such as '401', or ERROR
                    // when the exception carries no status.
                    phone.setLastErrorCode(mae.getStatus() != null ? String.valueOf(mae.getStatus().value()) : "ERROR");
                    phone.setLastErrorMessage(truncate(mae.getErrorBody(), 500));
                } else {
                    phone.setLastErrorCode("SYNC_ERROR");
                    phone.setLastErrorMessage(truncate(e.getMessage(), 500));
                }
                phone.setUpdatedAt(LocalDateTime.now());

                return businessPhoneRepository.save(phone)
                    .doOnSuccess(p -> log.warn("⚠️ [PHONE-SYNC] Teléfono '{}' marcado como INACTIVE por error de sincronización.", p.getName()))
                    .then();
            });
    }

    /**
     * Keeps the first maxLength characters: a 620-character error body becomes its first 500,
     * shorter values pass through, and null stays null.
     */
    private String truncate(String value, int maxLength) {
        if (value == null) return null;
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    // ─── Template Sync ────────────────────────────────────────────────────────

    @Override
    public Mono<Void> syncTemplates() {
        log.info("🔄 [TEMPLATE-SYNC] Iniciando sincronización de plantillas de todas las cuentas...");
        // Unlike syncPhoneNumbers there is no WABA filter here. syncTemplates(phone) skips phones
        // without one itself and swallows its own errors.
        return businessPhoneRepository.findAllActive()
            .flatMap(this::syncTemplates)
            .then()
            .doOnSuccess(v -> log.info("✅ [TEMPLATE-SYNC] Sincronización completa finalizada."));
    }

    @Override
    public Mono<Void> syncTemplates(BusinessPhone phone) {
        if (phone.getWabaId() == null || phone.getWabaId().isBlank()) {
            return Mono.empty();
        }

        log.info("🔄 [TEMPLATE-SYNC] Sincronizando plantillas para: {} (WABA: {})",
            phone.getName(), phone.getWabaId());

        return metaTemplateService.getTemplates(phone)
            .flatMapMany(response -> {
                // A null response or null data list gives no templates, so the phone completes
                // with nothing written.
                if (response == null || response.getData() == null) {
                    return Flux.empty();
                }
                return Flux.fromIterable(response.getData());
            })
            .concatMap(metaTemplate -> {
                // 1. Try to find by Meta ID first
                // 2. Fallback to Name + Language + BusinessPhoneId
                Mono<TemplateCatalog> existingMono = (metaTemplate.getId() != null)
                    ? templateCatalogRepository.findByMetaId(metaTemplate.getId())
                        .switchIfEmpty(templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(
                            metaTemplate.getName(), metaTemplate.getLanguage(), phone.getId()))
                    : templateCatalogRepository.findByNameAndLanguageAndBusinessPhoneId(
                        metaTemplate.getName(), metaTemplate.getLanguage(), phone.getId());

                // concatMap handles templates one at a time in Meta's order, so lookups and saves
                // never interleave. A template with no catalog match gets a new TemplateCatalog,
                // and its null id is what marks it as new.
                return existingMono
                    .defaultIfEmpty(new TemplateCatalog())
                    .flatMap(existing -> {
                        boolean isNew = (existing.getId() == null);
                        JsonNode newComponents = objectMapper.valueToTree(metaTemplate.getComponents());
                        String newQualityScore = (metaTemplate.getQuality_score() != null)
                            ? metaTemplate.getQuality_score().getScore() : null;

                        // Check if anything changed
                        boolean hasChanged = isNew ||
                            !metaTemplate.getId().equals(existing.getMetaId()) ||
                            !metaTemplate.getStatus().equals(existing.getStatus()) ||
                            !metaTemplate.getCategory().equals(existing.getCategory()) ||
                            (newQualityScore != null && !newQualityScore.equals(existing.getQualityScore())) ||
                            (newQualityScore == null && existing.getQualityScore() != null) ||
                            !newComponents.equals(existing.getComponents());

                        // Fields are copied only when a difference was found. The comparison
                        // covers meta id, status, category, quality score (including a set score
                        // becoming null) and the components tree. Name and language are not
                        // compared, so a row found by meta id keeps its old name or language
                        // unless another field differs.
                        if (hasChanged) {
                            existing.setBusinessPhoneId(phone.getId());
                            existing.setMetaId(metaTemplate.getId());
                            existing.setName(metaTemplate.getName());
                            existing.setStatus(metaTemplate.getStatus());
                            existing.setCategory(metaTemplate.getCategory());
                            existing.setLanguage(metaTemplate.getLanguage());
                            existing.setQualityScore(newQualityScore);
                            existing.setComponents(newComponents);
                            existing.setHeaderType(extractHeaderType(newComponents));
                            existing.setUpdatedAt(LocalDateTime.now());
                            log.debug("📝 [TEMPLATE-SYNC] Cambios detectados en plantilla {}. Actualizando...", metaTemplate.getName());
                        }

                        // lastSyncAt is stamped on every template whether or not it changed, so
                        // each template is saved on every run.
                        existing.setLastSyncAt(LocalDateTime.now());

                        // The flow link is recomputed from the fresh components on every run, even
                        // for unchanged templates, before the entity is saved.
                        return applyFlowLink(existing, newComponents)
                            .flatMap(templateCatalogRepository::save);
                    });
            })
            .then()
            .doOnSuccess(v -> log.info("✅ [TEMPLATE-SYNC] Sincronización exitosa para: {}", phone.getName()))
            .onErrorResume(e -> {
                // An error for one phone, such as a failed template save, stops that phone's
                // remaining templates, because concatMap ends at the first error. It is logged and
                // the chain completes empty, so syncTemplates() goes on to the next phone.
                log.error("❌ [TEMPLATE-SYNC] Error sincronizando plantillas para '{}' (WABA: {}): {}. Continuando con los demás números...",
                    phone.getName(), phone.getWabaId(), e.getMessage());
                return Mono.empty();
            });
    }
}
