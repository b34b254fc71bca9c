/*
 * Serves the template catalog of a business phone: paged listings, lookup by id or name, local
 * edits of config, location and status, and calls that create, update or delete templates on the
 * remote template API reached through MetaTemplateService. Each entity that is listed or fetched
 * by id passes through toResponseDtoWithFiles, which loads its campaign assets and then calls
 * toResponseDto to summarize the stored components JSON into header, body and button info. Every
 * method that writes, locally or remotely, evicts the whole template_catalog cache that
 * findByIdResponse fills by id. A missing template or phone becomes a CustomException with status
 * 404, and an inactive phone in a manual sync becomes one with status 400.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.dto.LocationDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.CampaignAssetRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Spring service whose collaborators are injected through the Lombok-generated constructor over
 * the final fields below.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class TemplateCatalogServiceImpl implements TemplateCatalogService {

    /**
     * Source of catalog rows for the listings, the lookups and every local status or config write.
     */
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * Resolves the phone that remote create, update, delete and sync calls need.
     */
    private final BusinessPhoneRepository   businessPhoneRepository;
    /**
     * Supplies the assets that toResponseDtoWithFiles attaches to each response.
     */
    private final CampaignAssetRepository   campaignAssetRepository;
    /**
     * Runs the template sync for a phone, both in the manual sync and in the background after a
     * remote update.
     */
    private final MetaSyncService           metaSyncService;
    /**
     * Performs the remote create, update and delete of a template.
     */
    private final MetaTemplateService       metaTemplateService;

    // ── findAll ───────────────────────────────────────────────────────────────

    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> findAll(
            Long businessPhoneId, String status, Integer page, Integer size) {

        // A null or non-positive page falls back to 1 and a null or non-positive size falls back
        // to 20, so the offset can never go negative.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // The cast to long happens before the multiplication, so a large page times size is not
        // computed in int; for example, page 3 with size 20 gives offset 40.
        long offset   = (long) (finalPage - 1) * finalSize;
        // A null or blank status means no filter; otherwise the status is uppercased for both the
        // count and the page query, so the two stay consistent.
        boolean hasStatusFilter = status != null && !status.isBlank();

        // The total count is fetched first, and the page query runs inside flatMap so the
        // pagination metadata can use that count.
        Mono<Long> countMono = hasStatusFilter
                ? templateCatalogRepository.countByBusinessPhoneIdAndStatus(businessPhoneId, status.toUpperCase())
                : templateCatalogRepository.countByBusinessPhoneId(businessPhoneId);

        return countMono.flatMap(totalCount -> {
            Flux<TemplateCatalog> flux = hasStatusFilter
                    ? templateCatalogRepository.findAllPagedByBusinessPhoneIdAndStatus(
                            businessPhoneId, status.toUpperCase(), finalSize, offset)
                    : templateCatalogRepository.findAllPagedByBusinessPhoneId(
                            businessPhoneId, finalSize, offset);

            // Each row is enriched with its assets before the page list is collected.
            return flux.flatMap(this::toResponseDtoWithFiles)
                    .collectList()
                    .map(dtos -> {
                        // With 45 matches and size 20, totalPages is ceil(2.25) = 3; on page 3
                        // toIndex is min(60, 45) = 45 and from is 41. With zero matches,
                        // totalPages is 0, from and to are 0 and hasNextPage is false.
                        int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                        long toIndex   = Math.min(offset + finalSize, totalCount);

                        return PagedResponse.<TemplateCatalogResponseDto>builder()
                                .content(dtos)
                                .pagination(PagedResponse.PaginationMetadata.builder()
                                        .currentPage(finalPage)
                                        .perPage(finalSize)
                                        .totalPages(totalPages)
                                        .totalCount(totalCount)
                                        .from(totalCount == 0 ? 0 : offset + 1)
                                        .to(toIndex)
                                        .hasNextPage(finalPage < totalPages)
                                        .hasPrevPage(finalPage > 1)
                                        .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                        .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                        .build())
                                .build();
                    });
        });
    }

    // ── findAllFiltered ───────────────────────────────────────────────────────

    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> findAllFiltered(
            Long businessPhoneId, String name, String category,
            String headerType, String status, Integer page, Integer size) {

        // Same page and size defaults as findAll; here the offset is applied in memory rather than
        // in the query.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        long offset   = (long) (finalPage - 1) * finalSize;

        // All rows returned for the phone are loaded and filtered in memory: name is a
        // case-insensitive substring match, while category, headerType and status must equal the
        // entity value ignoring case. A blank or null filter is skipped, and a row whose field is
        // null never matches a given filter.
        return templateCatalogRepository.findAllActiveByBusinessPhoneId(businessPhoneId)
                .filter(t -> name == null || name.isBlank()
                        || (t.getName() != null && t.getName().toLowerCase().contains(name.toLowerCase())))
                .filter(t -> category == null || category.isBlank()
                        || category.equalsIgnoreCase(t.getCategory()))
                .filter(t -> headerType == null || headerType.isBlank()
                        || headerType.equalsIgnoreCase(t.getHeaderType()))
                .filter(t -> status == null || status.isBlank()
                        || status.equalsIgnoreCase(t.getStatus()))
                .collectList()
                .flatMap(all -> {
                    // The count and page totals come from the filtered list, so they reflect only
                    // the rows that passed every filter.
                    long totalCount = all.size();
                    int totalPages  = (int) Math.ceil((double) totalCount / finalSize);
                    long toIndex    = Math.min(offset + finalSize, totalCount);

                    // Only the requested slice is skipped to and taken, so asset lookups run just
                    // for the rows on this page.
                    return Flux.fromIterable(all)
                            .skip(offset)
                            .take(finalSize)
                            .flatMap(this::toResponseDtoWithFiles)
                            .collectList()
                            .map(dtos -> PagedResponse.<TemplateCatalogResponseDto>builder()
                                    .content(dtos)
                                    .pagination(PagedResponse.PaginationMetadata.builder()
                                            .currentPage(finalPage)
                                            .perPage(finalSize)
                                            .totalPages(totalPages)
                                            .totalCount(totalCount)
                                            .from(totalCount == 0 ? 0 : offset + 1)
                                            .to(toIndex)
                                            .hasNextPage(finalPage < totalPages)
                                            .hasPrevPage(finalPage > 1)
                                            .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                            .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                            .build())
                                    .build());
                });
    }

    // ── findByIdResponse ──────────────────────────────────────────────────────

    @Override
    @Cacheable(value = "template_catalog", key = "#id", unless = "#result == null")
    public Mono<TemplateCatalogResponseDto> findByIdResponse(Long id) {
        // Missing ids become a 404 instead of an empty Mono; the cache is keyed by id and skips
        // null results, and every write method below clears it.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(this::toResponseDtoWithFiles);
    }

    // ── findByName ────────────────────────────────────────────────────────────

    @Override
    public Mono<TemplateCatalog> findByName(String name, Long businessPhoneId) {
        // An empty result passes through as an empty Mono, with no 404; errors are logged and
        // still propagated to the caller, because doOnError does not swallow them.
        return templateCatalogRepository.findByNameAndBusinessPhoneId(name, businessPhoneId)
                .doOnError(e -> log.error("❌ [CATALOG] Error buscando plantilla '{}' para phone {}: {}",
                        name, businessPhoneId, e.getMessage()));
    }

    // ── updateTemplateConfig ──────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalog> updateTemplateConfig(Long id, TemplateConfigDto config) {
        // A partial update: each of the three fields is overwritten only when the config value is
        // non-null, but updatedAt is refreshed on every call.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    if (config.getRequiresResponseDefault() != null)
                        template.setRequiresResponseDefault(config.getRequiresResponseDefault());
                    if (config.getStoreResponseDefault() != null)
                        template.setStoreResponseDefault(config.getStoreResponseDefault());
                    if (config.getLanguage() != null)
                        template.setLanguage(config.getLanguage());
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .doOnSuccess(t -> log.info("✅ [CATALOG] Config actualizada para plantilla ID: {}", id))
                .doOnError(e -> log.error("❌ [CATALOG] Error actualizando config {}: {}", id, e.getMessage()));
    }

    // ── updateLocation ────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalog> updateLocation(Long id, LocationDto location) {
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // Unlike the config update, all four location fields are copied as given, so a
                    // null in the LocationDto clears the stored value.
                    template.setHeaderLocationLat(location.getHeaderLocationLat());
                    template.setHeaderLocationLon(location.getHeaderLocationLon());
                    template.setHeaderLocationName(location.getHeaderLocationName());
                    template.setHeaderLocationAddress(location.getHeaderLocationAddress());
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .doOnSuccess(t -> log.info("✅ [CATALOG] Ubicación actualizada para plantilla ID: {}", id))
                .doOnError(e -> log.error("❌ [CATALOG] Error actualizando ubicación {}: {}", id, e.getMessage()));
    }

    // ── syncByBusinessPhone ───────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> syncByBusinessPhone(Long businessPhoneId) {
        // The two checks keep their order: a missing phone gives 404 first, and only a found phone
        // whose status is not exactly "ACTIVE" is filtered out into a 400. Swapping them would
        // report a missing phone as inactive.
        return businessPhoneRepository.findByIdActive(businessPhoneId)
                .switchIfEmpty(Mono.error(
                        new CustomException("Teléfono no encontrado con ID: " + businessPhoneId, HttpStatus.NOT_FOUND)))
                .filter(p -> "ACTIVE".equals(p.getStatus()))
                .switchIfEmpty(Mono.error(
                        new CustomException("El teléfono con ID " + businessPhoneId + " no está ACTIVO",
                                HttpStatus.BAD_REQUEST)))
                .flatMap(metaSyncService::syncTemplates)
                .doOnSuccess(v -> log.info("✅ [CATALOG] Sync manual completado para phone ID: {}", businessPhoneId))
                .doOnError(e -> log.error("❌ [CATALOG] Error en sync manual para phone {}: {}",
                        businessPhoneId, e.getMessage()));
    }

    // ── delete (lógico) ───────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> delete(Long id) {
        // A logical delete: the row stays but its status becomes "DELETED", and then() drops the
        // saved entity so callers only see completion or an error. Nothing is sent to the remote
        // API here.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    template.setStatus("DELETED");
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .doOnSuccess(v -> log.info("✅ [CATALOG] Plantilla eliminada lógicamente ID: {}", id))
                .doOnError(e -> log.error("❌ [CATALOG] Error al eliminar plantilla {}: {}", id, e.getMessage()))
                .then();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Mono<TemplateCatalogResponseDto> toResponseDtoWithFiles(TemplateCatalog entity) {
        // Every asset linked to the template id is mapped to a FileInfo, and the mapping waits for
        // the full asset list before it builds the DTO.
        return campaignAssetRepository.findByTemplateCatalogId(entity.getId())
                .map(asset -> TemplateCatalogResponseDto.FileInfo.builder()
                        .id(asset.getId())
                        .fileUrl(asset.getFileUrl())
                        .fileName(asset.getFileName())
                        .fileType(asset.getFileType())
                        .assetKey(asset.getAssetKey())
                        .assetValue(asset.getAssetValue())
                        .build())
                .collectList()
                .map(files -> {
                    TemplateCatalogResponseDto dto = toResponseDto(entity);
                    // An empty asset list is exposed as null files rather than an empty array.
                    dto.setFiles(files.isEmpty() ? null : files);
                    return dto;
                });
    }

    private TemplateCatalogResponseDto toResponseDto(TemplateCatalog entity) {
        // These defaults are returned when components is null, is not an array, or lacks a HEADER
        // or BODY entry: header type "NONE" without a variable and a body with zero variables.
        TemplateCatalogResponseDto.HeaderInfo header =
                TemplateCatalogResponseDto.HeaderInfo.builder().type("NONE").hasVariable(false).build();
        TemplateCatalogResponseDto.BodyInfo body =
                TemplateCatalogResponseDto.BodyInfo.builder().variablesCount(0).build();
        List<TemplateCatalogResponseDto.ButtonInfo> buttons = new ArrayList<>();

        // Only a JSON array of components is walked; any other node shape leaves the defaults in
        // place.
        if (entity.getComponents() != null && entity.getComponents().isArray()) {
            for (JsonNode component : entity.getComponents()) {
                // A missing type reads as an empty string and matches no case, so unknown
                // component types are ignored. If HEADER or BODY appears more than once, the last
                // one wins, while buttons accumulate across every BUTTONS entry.
                String type = component.path("type").asText("").toUpperCase();
                switch (type) {
                    case "HEADER" -> {
                        // A header without a format is reported as TEXT, and the header counts as
                        // having a variable only when example.header_text exists.
                        String format = component.path("format").asText("TEXT").toUpperCase();
                        boolean hasVar = component.has("example")
                                && component.path("example").has("header_text");
                        header = TemplateCatalogResponseDto.HeaderInfo.builder()
                                .type(format).hasVariable(hasVar).build();
                    }
                    case "BODY" -> {
                        // A missing body text reads as an empty string, which countVariables turns
                        // into zero.
                        String text = component.path("text").asText("");
                        int count = countVariables(text);
                        body = TemplateCatalogResponseDto.BodyInfo.builder()
                                .variablesCount(count).build();
                    }
                    case "BUTTONS" -> {
                        // A non-array buttons node adds nothing, so a BUTTONS component without a
                        // list leaves buttons empty.
                        JsonNode btns = component.path("buttons");
                        if (btns.isArray()) {
                            for (JsonNode btn : btns) {
                                String btnType = btn.path("type").asText("").toUpperCase();
                                // A button counts as variable when it carries an example key or
                                // when its url contains "{{". Its text is null when absent.
                                boolean btnHasVar = btn.has("example")
                                        || btn.path("url").asText("").contains("{{");
                                buttons.add(TemplateCatalogResponseDto.ButtonInfo.builder()
                                        .type(btnType)
                                        .text(btn.path("text").asText(null))
                                        .hasVariable(btnHasVar)
                                        .build());
                            }
                        }
                    }
                }
            }
        }

        // Scalar fields are copied straight from the entity, the raw components JSON is passed
        // through unchanged, and an empty button list is exposed as null.
        return TemplateCatalogResponseDto.builder()
                .id(entity.getId())
                .metaId(entity.getMetaId())
                .name(entity.getName())
                .category(entity.getCategory())
                .language(entity.getLanguage())
                .status(entity.getStatus())
                .qualityScore(entity.getQualityScore())
                .requiresResponseDefault(entity.getRequiresResponseDefault())
                .storeResponseDefault(entity.getStoreResponseDefault())
                .responseConditionDefault(entity.getResponseConditionDefault())
                .headerLocationLat(entity.getHeaderLocationLat())
                .headerLocationLon(entity.getHeaderLocationLon())
                .headerLocationName(entity.getHeaderLocationName())
                .headerLocationAddress(entity.getHeaderLocationAddress())
                .header(header)
                .body(body)
                .buttons(buttons.isEmpty() ? null : buttons)
                .components(entity.getComponents())
                .lastSyncAt(entity.getLastSyncAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Counts placeholders of the form {{digits}} in a body text.
     */
    private int countVariables(String text) {
        // Null or blank text yields 0 without compiling the pattern.
        if (text == null || text.isBlank()) return 0;
        // Each match is counted separately, so "Hola {{1}}, pedido {{2}}, {{1}}" gives 3, while
        // "{{name}}" or "{{ 1 }}" give 0 because only digits directly inside the braces match.
        Matcher m = Pattern.compile("\\{\\{\\d+\\}\\}").matcher(text);
        int count = 0;
        while (m.find()) count++;
        return count;
    }

    // ── createOnMeta ──────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<JsonNode> createOnMeta(TemplateFormDto dto) {
        // The phone is looked up with findById rather than findByIdActive, and a missing one
        // becomes a 404. The JSON returned by createTemplate reaches the caller unchanged, and no
        // catalog row is written here.
        return businessPhoneRepository.findById(dto.getBusinessPhoneId())
                .switchIfEmpty(Mono.error(new CustomException(
                        "BusinessPhone no encontrado con ID: " + dto.getBusinessPhoneId(),
                        HttpStatus.NOT_FOUND)))
                .flatMap(phone -> metaTemplateService.createTemplate(phone, dto))
                .doOnSuccess(r -> log.info("✅ [CATALOG] Plantilla '{}' creada en Meta", dto.getName()))
                .doOnError(e -> log.error("❌ [CATALOG] Error creando plantilla '{}' en Meta: {}",
                        dto.getName(), e.getMessage()));
    }

    // ── updateOnMeta ──────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<JsonNode> updateOnMeta(Long id, TemplateFormDto dto) {
        // The template comes from findByIdActive and its phone from findById, each with its own
        // 404. The remote update uses the stored metaId, and its JSON result is returned.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> businessPhoneRepository.findById(template.getBusinessPhoneId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "BusinessPhone no encontrado para la plantilla ID: " + id,
                                HttpStatus.NOT_FOUND)))
                        .flatMap(phone -> metaTemplateService.updateTemplate(phone, template.getMetaId(), dto)
                                .doOnSuccess(res -> metaSyncService
                                        .syncTemplates(phone)
                                        .subscribeOn(Schedulers.boundedElastic())
                                        .subscribe(
                                                ignored -> log.info("✅ [CATALOG] Sync background completado para plantilla ID: {}", id),
                                                e -> log.error("❌ [CATALOG] Error en sync background plantilla ID {}: {}", id, e.getMessage())
                                        ))))
                .doOnSuccess(r -> log.info("✅ [CATALOG] Plantilla ID {} actualizada en Meta", id))
                .doOnError(e -> log.error("❌ [CATALOG] Error actualizando plantilla {} en Meta: {}", id, e.getMessage()));
    }

    // ── deleteFromMeta ────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> deleteFromMeta(Long id) {
        // The remote delete is keyed by template name, not metaId. The local row is marked only
        // after that call completes, so a remote error or a missing phone leaves the catalog
        // unchanged.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> businessPhoneRepository.findById(template.getBusinessPhoneId())
                        .switchIfEmpty(Mono.error(new CustomException(
                                "BusinessPhone no encontrado para la plantilla ID: " + id,
                                HttpStatus.NOT_FOUND)))
                        .flatMap(phone -> metaTemplateService.deleteTemplate(phone, template.getName()))
                        .then(Mono.defer(() -> {
                            // Mono.defer delays this mutation and save until the remote delete has
                            // finished; the saved entity is discarded, so the caller gets
                            // completion or an error.
                            template.setStatus("DELETED");
                            template.setUpdatedAt(LocalDateTime.now());
                            return templateCatalogRepository.save(template).then();
                        })))
                .doOnSuccess(v -> log.info("✅ [CATALOG] Plantilla ID {} eliminada de Meta y catálogo local", id))
                .doOnError(e -> log.error("❌ [CATALOG] Error eliminando plantilla {} de Meta: {}", id, e.getMessage()));
    }
}
