/*
 * Manages the local catalog of message templates for each business phone, and forwards template
 * create, update and delete requests to metaTemplateService and sync requests to metaSyncService.
 * Read paths page through templateCatalogRepository with a count query followed by a page query,
 * and map each row through TemplateCatalogMapper. Write paths load the row, change the entity in
 * place, stamp updatedAt and save it. Deletion only sets the status to DELETED and never removes
 * the row. Every write method evicts the whole template_catalog cache, and findByIdResponse is the
 * only method that reads it. Template create and update check FLOW buttons against FlowRepository
 * before any remote call.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.dto.LocationDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.TemplateCatalogMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.FlowRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repository and remote calls run only when a caller subscribes to the returned Mono. The entry
 * log lines and the null check in createOnMeta run at call time.
 */
@Service
public class TemplateCatalogServiceImpl implements TemplateCatalogService {

    private static final Logger log = LoggerFactory.getLogger(TemplateCatalogServiceImpl.class);

    /**
     * Supplies catalog rows for every read and write here. The paged and filtered queries take a
     * limit and an offset directly, not a page number.
     */
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * Checks that a phone exists before a sync or any remote create, update or delete.
     * applyAIEnrichment also uses it to find a phone by its number.
     */
    private final BusinessPhoneRepository businessPhoneRepository;
    /**
     * Used only by resolveFlowButtons, to load the flow behind each FLOW button.
     */
    private final FlowRepository flowRepository;
    /**
     * Called only from syncByBusinessPhone, and only after the phone passes the status check.
     */
    private final MetaSyncService metaSyncService;
    /**
     * Receives the loaded phone entity on every create, update and delete. Update also gets the
     * stored metaId, and delete gets the template name.
     */
    private final MetaTemplateService metaTemplateService;
    /**
     * toDto is always used through flatMap, so it returns a publisher, not a plain DTO. Every
     * result returned to callers goes through it.
     */
    private final TemplateCatalogMapper mapper;
    /**
     * Used here only to create an empty metadata object in applyAIEnrichment when the template has
     * none.
     */
    private final ObjectMapper objectMapper;

    /**
     * Constructor injection: all seven collaborators are final and set once.
     */
    public TemplateCatalogServiceImpl(final TemplateCatalogRepository templateCatalogRepository,
            final BusinessPhoneRepository businessPhoneRepository, final FlowRepository flowRepository,
            final MetaSyncService metaSyncService, final MetaTemplateService metaTemplateService,
            final TemplateCatalogMapper mapper, final ObjectMapper objectMapper) {
        this.templateCatalogRepository = templateCatalogRepository;
        this.businessPhoneRepository = businessPhoneRepository;
        this.flowRepository = flowRepository;
        this.metaSyncService = metaSyncService;
        this.metaTemplateService = metaTemplateService;
        this.mapper = mapper;
        this.objectMapper = objectMapper;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Para cada botón con type=FLOW:
     * - Requiere que se haya enviado flowId (id interno del flow).
     * - Busca el flow, verifica que exista y esté PUBLISHED.
     * - Copia el metaFlowId (Meta flow ID) al campo metaFlowId del botón.
     * Si no hay botones FLOW el DTO pasa sin cambios (sin llamada extra a BD).
     */
    private Mono<TemplateFormDto> resolveFlowButtons(TemplateFormDto dto) {
        // A null or empty button list returns the dto as is, without touching FlowRepository.
        if (dto.getButtons() == null || dto.getButtons().isEmpty()) {
            return Mono.just(dto);
        }
        // concatMap handles the buttons one at a time in list order. The first invalid FLOW button
        // ends the chain with its error, and later buttons are never looked up.
        return Flux.fromIterable(dto.getButtons())
                .concatMap(button -> {
                    // The type check ignores case, so "flow" and "Flow" are checked too. Any other
                    // button type passes through untouched.
                    if (!"FLOW".equalsIgnoreCase(button.getType())) {
                        return Mono.just(button);
                    }
                    // flowId is the internal flow key, and leaving it out is a client error (400).
                    if (button.getFlowId() == null) {
                        return Mono.error(new CustomException(
                                "El botón FLOW requiere 'flowId' (id interno del flow)",
                                HttpStatus.BAD_REQUEST));
                    }
                    // An empty lookup becomes a 404 that names the requested flowId.
                    return flowRepository.findByIdActive(button.getFlowId())
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "Flow no encontrado con ID: " + button.getFlowId(),
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(flow -> {
                                // The check is exact and case-sensitive, so only "PUBLISHED"
                                // passes. A flow in DRAFT, for example, gives a 400 that includes
                                // the current status.
                                if (!"PUBLISHED".equals(flow.getStatus())) {
                                    return Mono.error(new CustomException(
                                            "El flow '" + flow.getName() + "' debe estar PUBLISHED para usarse en una plantilla (estado actual: " + flow.getStatus() + ")",
                                            HttpStatus.BAD_REQUEST));
                                }
                                // Copia el metaFlowId de Meta al botón
                                button.setMetaFlowId(flow.getMetaFlowId());
                                // The button is changed in place. The collected list is thrown
                                // away, and once every button succeeds the original dto, with
                                // metaFlowId now set on its buttons, is returned.
                                return Mono.just(button);
                            });
                })
                .collectList()
                .thenReturn(dto);
    }

    // ── Consultas paginadas ───────────────────────────────────────────────────

    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> findAll(
            Long businessPhoneId, String status, Integer page, Integer size) {

        // Pages are 1-based. A null page or one below 1 falls back to 1, and size falls back to 20
        // by the same rule.
        int finalPage  = (page  != null && page  >= 1) ? page  : 1;
        int finalSize  = (size  != null && size  >= 1) ? size  : 20;
        // The cast makes the multiplication long, so large page numbers cannot overflow int. For
        // example, page 3 with size 20 gives offset 40.
        long offset    = (long)(finalPage - 1) * finalSize;
        // A blank status counts as no filter. A given status is upper-cased, so "approved" and
        // "APPROVED" select the same query branch and value.
        boolean hasStatusFilter = status != null && !status.isBlank();

        log.info("📥 [CATALOG-LIST] businessPhoneId={} status={} page={} size={}",
                businessPhoneId, status, finalPage, finalSize);

        // The count runs first, and the page query is built inside its flatMap. The two queries
        // therefore run one after the other, never at the same time.
        Mono<Long> countMono = hasStatusFilter
                ? templateCatalogRepository.countByBusinessPhoneIdAndStatus(businessPhoneId, status.toUpperCase())
                : templateCatalogRepository.countByBusinessPhoneId(businessPhoneId);

        return countMono.flatMap(totalCount -> {
            Flux<TemplateCatalog> flux = hasStatusFilter
                    ? templateCatalogRepository.findAllPagedByBusinessPhoneIdAndStatus(
                            businessPhoneId, status.toUpperCase(), finalSize, offset)
                    : templateCatalogRepository.findAllPagedByBusinessPhoneId(
                            businessPhoneId, finalSize, offset);

            // flatMapSequential lets toDto calls overlap but still emits the DTOs in the
            // repository's row order.
            return flux.flatMapSequential(mapper::toDto)
                    .collectList()
                    .map(dtos -> {
                        log.info("✅ [CATALOG-LIST] {} plantillas de {} para businessPhoneId={}",
                                dtos.size(), totalCount, businessPhoneId);

                        // Example: totalCount 45, size 20 and page 3 give totalPages ceil(2.25)=3,
                        // from 41 and to min(60,45)=45; hasNextPage is false and prevPage is 2.
                        // With totalCount 0, totalPages is 0, from is forced to 0 and to is 0.
                        int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                        long from = offset + 1;
                        long to   = Math.min(offset + finalSize, totalCount);

                        PagedResponse.PaginationMetadata meta = PagedResponse.PaginationMetadata.builder()
                                .currentPage(finalPage)
                                .perPage(finalSize)
                                .totalPages(totalPages)
                                .totalCount(totalCount)
                                .from(totalCount == 0 ? 0 : from)
                                .to(to)
                                .hasNextPage(finalPage < totalPages)
                                .hasPrevPage(finalPage > 1)
                                .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                .build();

                        return PagedResponse.<TemplateCatalogResponseDto>builder()
                                .content(dtos)
                                .pagination(meta)
                                .build();
                    });
        });
    }

    /**
     * Uses the same page and size defaults as findAll. All filters go through one countFiltered
     * call and one findAllFilteredPaged call, and blank filters are passed as null.
     */
    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> findAllFiltered(
            Long businessPhoneId, String name, String category, String headerType,
            String status, Integer page, Integer size) {

        int finalPage  = (page  != null && page  >= 1) ? page  : 1;
        int finalSize  = (size  != null && size  >= 1) ? size  : 20;
        long offset    = (long)(finalPage - 1) * finalSize;

        // Normalizar parámetros opcionales vacíos a null
        String nameLike        = (name       != null && !name.isBlank())       ? "%" + name.toLowerCase() + "%" : null;
        // Only the name becomes a lower-cased pattern wrapped in %, so "Promo" arrives as
        // "%promo%". category and headerType keep the caller's case, and status is upper-cased as
        // in findAll.
        String normCategory    = (category   != null && !category.isBlank())   ? category   : null;
        String normHeaderType  = (headerType != null && !headerType.isBlank()) ? headerType : null;
        String normStatus      = (status     != null && !status.isBlank())     ? status.toUpperCase() : null;

        // Logs the raw parameters as received, not the normalized values.
        log.info("📥 [CATALOG-FILTER] businessPhoneId={} name={} category={} headerType={} status={} page={} size={}",
                businessPhoneId, name, category, headerType, status, finalPage, finalSize);

        return templateCatalogRepository
                .countFiltered(businessPhoneId, nameLike, normCategory, normHeaderType, normStatus)
                .flatMap(totalCount -> {
                    // Page numbers come from the count before the page is fetched, using the same
                    // arithmetic and example as findAll.
                    int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                    long from      = offset + 1;
                    long to        = Math.min(offset + finalSize, totalCount);

                    // Passes exactly the same normalized values as the count query, so the total
                    // and the page rows agree.
                    return templateCatalogRepository
                            .findAllFilteredPaged(businessPhoneId, nameLike, normCategory,
                                    normHeaderType, normStatus, finalSize, offset)
                            .flatMapSequential(mapper::toDto)
                            .collectList()
                            .map(dtos -> {
                                log.info("✅ [CATALOG-FILTER] {} plantillas de {} para businessPhoneId={}",
                                        dtos.size(), totalCount, businessPhoneId);

                                PagedResponse.PaginationMetadata meta = PagedResponse.PaginationMetadata.builder()
                                        .currentPage(finalPage)
                                        .perPage(finalSize)
                                        .totalPages(totalPages)
                                        .totalCount(totalCount)
                                        .from(totalCount == 0 ? 0 : from)
                                        .to(to)
                                        .hasNextPage(finalPage < totalPages)
                                        .hasPrevPage(finalPage > 1)
                                        .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                        .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                        .build();

                                return PagedResponse.<TemplateCatalogResponseDto>builder()
                                        .content(dtos)
                                        .pagination(meta)
                                        .build();
                            });
                });
    }

    // ── Consultas puntuales ───────────────────────────────────────────────────

    @Override
    @Cacheable(value = "template_catalog", key = "#id", unless = "#result == null")
    public Mono<TemplateCatalogResponseDto> findByIdResponse(Long id) {
        // The @Cacheable above keys entries by id and skips caching a null result. Every write
        // method in this class clears all entries.
        log.info("📥 [CATALOG-GET] Consultando plantilla ID: {}", id);
        // A missing row becomes a 404. Mono.defer keeps the warning log from running unless the
        // lookup really comes back empty.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.defer(() -> {
                    log.warn("⚠️ [CATALOG-GET] Plantilla no encontrada con ID: {}", id);
                    return Mono.error(new CustomException(
                            "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND));
                }))
                .flatMap(mapper::toDto)
                .doOnSuccess(dto -> log.info("✅ [CATALOG-GET] Plantilla '{}' encontrada (ID: {})",
                        dto.getName(), id));
    }

    @Override
    public Mono<TemplateCatalog> findByName(String name, Long businessPhoneId) {
        log.info("📥 [CATALOG-FIND] Buscando plantilla '{}' para businessPhoneId={}", name, businessPhoneId);
        // Returns the entity, not a DTO, and a missing template is not an error: the caller gets
        // an empty Mono. doOnSuccess receives null in that case, which is why the logging checks
        // for null.
        return templateCatalogRepository.findByNameAndBusinessPhoneId(name, businessPhoneId)
                .doOnSuccess(t -> {
                    if (t != null) log.info("✅ [CATALOG-FIND] Plantilla '{}' encontrada", name);
                    else           log.warn("⚠️ [CATALOG-FIND] Plantilla '{}' no encontrada para phone {}", name, businessPhoneId);
                })
                .doOnError(e -> log.error("❌ [CATALOG-FIND] Error buscando plantilla '{}' para phone {}: {}", name, businessPhoneId, e.getMessage()));
    }

    // ── Configuración de plantilla ────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalogResponseDto> updateTemplateConfig(Long id, TemplateConfigDto config) {
        // A missing template gives a 404 before any field is touched.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // Partial update: each config field is applied only when it is non-null, so
                    // leaving a field out keeps the stored value. updatedAt is stamped either way.
                    if (config.getRequiresResponseDefault() != null)
                        template.setRequiresResponseDefault(config.getRequiresResponseDefault());
                    if (config.getStoreResponseDefault() != null)
                        template.setStoreResponseDefault(config.getStoreResponseDefault());
                    if (config.getResponseConditionDefault() != null)
                        template.setResponseConditionDefault(config.getResponseConditionDefault());
                    if (config.getLanguage() != null)
                        template.setLanguage(config.getLanguage());
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .flatMap(mapper::toDto)
                .doOnSuccess(t -> log.info("✅ [CATALOG] Config actualizada para plantilla ID: {}", id))
                .doOnError(e   -> log.error("❌ [CATALOG] Error actualizando config {}: {}", id, e.getMessage()));
    }

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalogResponseDto> updateLocation(Long id, LocationDto location) {
        // A missing template gives a 404 before the location is applied.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // Unlike updateTemplateConfig, all four location fields are copied without a
                    // null check, so a null in LocationDto clears the stored value.
                    template.setHeaderLocationLat(location.getHeaderLocationLat());
                    template.setHeaderLocationLon(location.getHeaderLocationLon());
                    template.setHeaderLocationName(location.getHeaderLocationName());
                    template.setHeaderLocationAddress(location.getHeaderLocationAddress());
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template);
                })
                .flatMap(mapper::toDto)
                .doOnSuccess(t -> log.info("✅ [CATALOG] Ubicación actualizada para plantilla ID: {}", id))
                .doOnError(e   -> log.error("❌ [CATALOG] Error actualizando ubicación {}: {}", id, e.getMessage()));
    }

    // ── Sincronización con Meta ───────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> syncByBusinessPhone(Long businessPhoneId) {
        log.info("📥 [CATALOG-SYNC] Sync manual solicitado para phone ID: {}", businessPhoneId);
        // An unknown phone id gives a 404.
        return businessPhoneRepository.findByIdActive(businessPhoneId)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Teléfono no encontrado con ID: " + businessPhoneId, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Only ACTIVE or CONNECTED phones may sync. Any other status, null included,
                    // gives a 400 and metaSyncService is never called.
                    boolean operable = "ACTIVE".equals(phone.getStatus()) || "CONNECTED".equals(phone.getStatus());
                    if (!operable) {
                        return Mono.error(new CustomException(
                                "El teléfono con ID " + businessPhoneId + " no está operativo (estado: " + phone.getStatus() + ")",
                                HttpStatus.BAD_REQUEST));
                    }
                    return metaSyncService.syncTemplates(phone);
                })
                .doOnSuccess(v -> log.info("✅ [CATALOG-SYNC] Sync manual completado para phone ID: {}", businessPhoneId))
                .doOnError(e   -> log.error("❌ [CATALOG-SYNC] Error en sync manual para phone {}: {}", businessPhoneId, e.getMessage()));
    }

    // ── Eliminación ───────────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> delete(Long id) {
        log.info("📥 [CATALOG-DELETE] Solicitud de eliminación de plantilla ID: {}", id);
        // Uses findById rather than findByIdActive, so a row already marked DELETED is still found
        // and reaches the check below.
        return templateCatalogRepository.findById(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // Deleting twice does nothing: returning empty skips the save, and then()
                    // completes normally, so the caller sees success.
                    if ("DELETED".equals(template.getStatus())) {
                        log.info("⚠️ [CATALOG-DELETE] Plantilla ID {} ya estaba eliminada — ignorando", id);
                        return Mono.empty();
                    }
                    // Soft delete: only status and updatedAt change, and the row stays in the
                    // table.
                    template.setStatus("DELETED");
                    template.setUpdatedAt(LocalDateTime.now());
                    return templateCatalogRepository.save(template)
                            .doOnSuccess(v -> log.info("✅ [CATALOG-DELETE] Plantilla ID {} eliminada lógicamente", id));
                })
                .doOnError(e -> log.error("❌ [CATALOG-DELETE] Error al eliminar plantilla {}: {}", id, e.getMessage()))
                .then();
    }

    // ── CRUD de plantillas en Meta ──────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<JsonNode> createOnMeta(TemplateFormDto dto) {
        // businessPhoneId is checked before any query, and null returns a 400 error Mono at once.
        Long phoneId = dto.getBusinessPhoneId();
        if (phoneId == null) {
            return Mono.error(new CustomException(
                    "businessPhoneId es obligatorio", HttpStatus.BAD_REQUEST));
        }
        // Order matters here. The phone must exist before FLOW buttons are checked, and that check
        // must pass before createTemplate is called, so a bad flow never reaches the remote call.
        // This method saves nothing to the local catalog itself.
        return businessPhoneRepository.findByIdActive(phoneId)
                .switchIfEmpty(Mono.error(new CustomException(
                        "BusinessPhone no encontrado con ID: " + phoneId, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> resolveFlowButtons(dto)
                        .flatMap(resolvedDto -> metaTemplateService.createTemplate(phone, resolvedDto)))
                .doOnSuccess(r -> log.info("✅ [CATALOG] Plantilla '{}' creada en Meta", dto.getName()))
                .doOnError(e   -> log.error("❌ [CATALOG] Error creando plantilla '{}' en Meta: {}", dto.getName(), e.getMessage()));
    }

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<JsonNode> updateOnMeta(Long id, TemplateFormDto dto) {
        // A missing template gives a 404 before any phone or remote lookup.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // The phone comes from the stored template, not from dto.businessPhoneId,
                    // which this method ignores. A template with no phone id is treated as a
                    // server-side data error (500), not a client error.
                    Long phoneId = template.getBusinessPhoneId();
                    if (phoneId == null) {
                        return Mono.error(new CustomException(
                                "La plantilla ID " + id + " no tiene businessPhoneId asignado",
                                HttpStatus.INTERNAL_SERVER_ERROR));
                    }
                    // FLOW buttons are checked only after the phone is found. updateTemplate
                    // receives the template's stored metaId together with the checked dto.
                    return businessPhoneRepository.findByIdActive(phoneId)
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "BusinessPhone no encontrado para la plantilla ID: " + id,
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(phone -> resolveFlowButtons(dto)
                                    .flatMap(resolvedDto -> metaTemplateService.updateTemplate(phone, template.getMetaId(), resolvedDto)));
                })
                .doOnSuccess(r -> log.info("✅ [CATALOG] Plantilla ID {} actualizada en Meta", id))
                .doOnError(e   -> log.error("❌ [CATALOG] Error actualizando plantilla {} en Meta: {}", id, e.getMessage()));
    }

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<Void> deleteFromMeta(Long id) {
        // A missing template gives a 404 before anything remote is attempted.
        return templateCatalogRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // Applies the same phone-id rule as updateOnMeta: a missing id gives a 500.
                    Long phoneId = template.getBusinessPhoneId();
                    if (phoneId == null) {
                        return Mono.error(new CustomException(
                                "La plantilla ID " + id + " no tiene businessPhoneId asignado",
                                HttpStatus.INTERNAL_SERVER_ERROR));
                    }
                    // The remote delete is done by template name, not by metaId.
                    return businessPhoneRepository.findByIdActive(phoneId)
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "BusinessPhone no encontrado para la plantilla ID: " + id,
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(phone -> metaTemplateService.deleteTemplate(phone, template.getName()))
                            .then(Mono.defer(() -> {
                                // Running inside Mono.defer, the local soft delete is built only
                                // after deleteTemplate completes. If the remote delete fails, this
                                // step is skipped and the local row keeps its status. The value
                                // returned by the remote call is discarded.
                                template.setStatus("DELETED");
                                template.setUpdatedAt(LocalDateTime.now());
                                return templateCatalogRepository.save(template).then();
                            }));
                })
                .doOnSuccess(v -> log.info("✅ [CATALOG] Plantilla ID {} eliminada de Meta y catálogo local", id))
                .doOnError(e   -> log.error("❌ [CATALOG] Error eliminando plantilla {} de Meta: {}", id, e.getMessage()));
    }

    // ── Enriquecimiento IA ────────────────────────────────────────────────────

    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalogResponseDto> applyAIEnrichment(
            String templateName, String phoneNumber, String category, List<String> expectedFields) {

        // The phone is looked up by its number string, not by id, unlike the other methods here.
        log.info("📥 [CATALOG-AI] Aplicando enriquecimiento IA — plantilla: '{}', phone: '{}'", templateName, phoneNumber);

        // The phone is found by number, then the template by name within that phone. Each missing
        // step gives its own 404, and an error from the first step passes through the second
        // switchIfEmpty unchanged.
        return businessPhoneRepository.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "BusinessPhone no encontrado: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository.findByNameAndBusinessPhoneId(templateName, phone.getId()))
                .switchIfEmpty(Mono.error(new CustomException(
                        "Plantilla no encontrada: " + templateName, HttpStatus.NOT_FOUND)))
                .flatMap(template -> {
                    // A null or literal "UNKNOWN" category leaves the stored category unchanged.
                    if (category != null && !category.equals("UNKNOWN")) {
                        template.setCategory(category);
                    }

                    // Existing object metadata is reused and changed in place, so its other keys
                    // survive. Missing or non-object metadata, such as an array, is replaced by a
                    // new empty object.
                    ObjectNode metadata = (template.getMetadata() != null && template.getMetadata().isObject())
                            ? (ObjectNode) template.getMetadata()
                            : objectMapper.createObjectNode();
                    // putArray replaces any previous expected_fields with a new array, so each
                    // call overwrites the list instead of adding to it. A null expectedFields
                    // leaves it as an empty array.
                    ArrayNode fieldsNode = metadata.putArray("expected_fields");
                    if (expectedFields != null) expectedFields.forEach(fieldsNode::add);
                    // This assignment is needed when a new node was created; for a reused node it
                    // sets the same object again.
                    template.setMetadata(metadata);
                    template.setUpdatedAt(LocalDateTime.now());

                    return templateCatalogRepository.save(template);
                })
                .flatMap(mapper::toDto)
                .doOnSuccess(t -> log.info("✅ [CATALOG-AI] Enriquecimiento aplicado a plantilla '{}' (phone: '{}')", templateName, phoneNumber))
                .doOnError(e   -> log.error("❌ [CATALOG-AI] Error aplicando enriquecimiento a '{}': {}", templateName, e.getMessage()));
    }
}
