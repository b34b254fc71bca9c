/*
 * Keeps a local catalog of flows in step with a remote flow service reached through
 * metaFlowService, and passes the resolved business phone to every remote call. Creation goes to
 * the remote side first, stores a DRAFT row with the returned remote id, uploads the flow JSON,
 * checks the remote validation errors and publishes only on request. Publish, deprecate and delete
 * resolve the flow and its phone through withFlowAndPhone, call the remote side, then store the
 * new status. Sync pulls the remote list and upserts rows by remote id. Reads are cached in the
 * 'flow' cache, and every write clears all of it.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
import com.lanvedor.campaign.client.meta.service.services.MetaFlowService;
import com.lanvedor.campaign.dto.FlowResponseDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Flow;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.FlowMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.FlowRepository;
import com.lanvedor.campaign.service.services.FlowService;

import java.time.LocalDateTime;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación reactiva del servicio de catálogo de Flows.
 *
 * Responsabilidades:
 * 1. Crear flows (enviando JSON a Meta + persistiendo en local)
 * 2. Sincronizar desde Meta hacia la base local
 * 3. Ciclo de vida publish/deprecate/delete
 * 4. Consultas con paginación (DTOs)
 */
@Service
public class FlowServiceImpl implements FlowService {

    private static final Logger log = LoggerFactory.getLogger(FlowServiceImpl.class);

    private final FlowRepository flowRepository;
    private final BusinessPhoneRepository businessPhoneRepository;
    /**
     * Every call made through this client here passes the resolved BusinessPhone together with the
     * remote flow id or form.
     */
    private final MetaFlowService metaFlowService;
    private final FlowMapper mapper;
    /**
     * Turns categories into JSON trees and builds the empty flow JSON for rows that sync creates.
     */
    private final ObjectMapper objectMapper;

    // ========================================
    // CREACIÓN DE FLOW (JSON → META → LOCAL)
    // ========================================

    @Override
    @CacheEvict(value = "flow", allEntries = true)
    public Mono<FlowResponseDto> createFlow(FlowFormDto dto) {
        // The phone must be found by findByIdActive before any remote call. An empty result
        // becomes a 404, and nothing is created remotely or locally.
        Long phoneId = dto.getBusinessPhoneId();
        log.info("📥 [FLOW-CREATE] Creando flow '{}' para businessPhoneId={}", dto.getName(), phoneId);

        return businessPhoneRepository.findByIdActive(phoneId)
                .switchIfEmpty(Mono.error(new CustomException("BusinessPhone no encontrado con ID: " + phoneId, HttpStatus.NOT_FOUND)))
                .flatMap(phone ->
                        // 1. Crear el flow en Meta
                        metaFlowService.createFlow(phone, dto)
                                .flatMap(created -> {
                                    // path() yields a missing node instead of null when 'id' is
                                    // absent, and asText(null) then returns null. A missing, null
                                    // or blank id is therefore caught by the check below and
                                    // reported as 502.
                                    String metaFlowId = created.path("id").asText(null);
                                    if (metaFlowId == null || metaFlowId.isBlank()) {
                                        return Mono.error(new CustomException("Meta no devolvió el id del flow creado", HttpStatus.BAD_GATEWAY));
                                    }

                                    // 2. Guardar registro local en DRAFT
                                    Flow flow = Flow.builder()
                                            .businessPhoneId(phone.getId())
                                            .metaFlowId(metaFlowId)
                                            .name(dto.getName())
                                            .status("DRAFT")
                                            .categories(objectMapper.valueToTree(dto.getCategories()))
                                            .flowJson(dto.getFlowJson())
                                            .build();

                                    // The DRAFT row is saved before the upload, so later steps
                                    // work on the stored entity. If the upload, validation or
                                    // publish fails afterwards, the error reaches the caller while
                                    // the DRAFT row stays stored.
                                    return flowRepository.save(flow)
                                            .flatMap(saved ->
                                                    uploadAndMaybePublish(phone, saved, dto)
                                            );
                                })
                )
                .map(mapper::toDto)
                .doOnSuccess(f -> log.info("✅ [FLOW-CREATE] Flow '{}' creado (metaFlowId={}, status={})", f.getName(), f.getMetaFlowId(), f.getStatus()))
                .doOnError(e -> log.error("❌ [FLOW-CREATE] Error creando flow '{}': {}", dto.getName(), e.getMessage()));
    }

    /**
     * Sube el flow.json a Meta, verifica errores de validación
     * y publica solo si el usuario lo pidió. Retorna el flow
     * guardado con el status final.
     */
    private Mono<Flow> uploadAndMaybePublish(BusinessPhone phone, Flow saved, FlowFormDto dto) {
        // The steps run strictly in order: upload, then the validation check, then the optional
        // publish. An error in any step stops the rest, so a flow with validation errors is never
        // published here.
        return metaFlowService.uploadFlowJson(phone, saved.getMetaFlowId(), dto.getFlowJson())
                .then(ensureNoValidationErrors(phone, saved.getMetaFlowId()))
                .then(Boolean.TRUE.equals(dto.getPublishOnCreate())
                        ? metaFlowService.publishFlow(phone, saved.getMetaFlowId())
                        .then(Mono.defer(() -> {
                            // This runs inside defer, so the status change and the second save
                            // happen only after publishFlow completes without error. Outside it,
                            // they would run while the chain is being assembled.
                            saved.setStatus("PUBLISHED");
                            saved.setUpdatedAt(LocalDateTime.now());
                            return flowRepository.save(saved);
                        }))
                        : Mono.just(saved));
    }

    /** Consulta el flow en Meta y aborta si tiene errores de validación */
    private Mono<Void> ensureNoValidationErrors(BusinessPhone phone, String metaFlowId) {
        // If getFlow completes without a value, flatMap never runs and the returned Mono simply
        // completes, which callers treat as a pass.
        return metaFlowService.getFlow(phone, metaFlowId)
                .flatMap(flowDetail -> {
                    com.fasterxml.jackson.databind.JsonNode validationErrors = flowDetail.path("validation_errors");
                    // A detail with no validation_errors field gives a missing node, which is not
                    // an array, so it passes, and an empty array passes too. Any non-empty array
                    // fails with 422 and puts its JSON in the message.
                    if (validationErrors.isArray() && !validationErrors.isEmpty()) {
                        return Mono.error(new CustomException("El flow.json tiene errores de validación en Meta: " + validationErrors, HttpStatus.UNPROCESSABLE_ENTITY));
                    }
                    return Mono.empty();
                });
    }

    // ========================================
    // CONSULTAS CON PAGINACIÓN (DTOs)
    // ========================================

    @Override
    @Cacheable(value = "flow", key = "'list:' + #businessPhoneId + ':' + #status + ':' + #page + ':' + #size", unless = "#result == null")
    public Mono<PagedResponse<FlowResponseDto>> findAll(Long businessPhoneId, String status, Integer page, Integer size) {
        // Defaults seguros
        final int finalPage = (page != null && page >= 1) ? page : 1;
        // Uses the same defaults as page: a null size or one below 1 becomes 20, which also keeps
        // the totalPages division away from zero.
        final int finalSize = (size != null && size >= 1) ? size : 20;
        // The cast to long comes before the multiplication, so big page numbers do not overflow;
        // page 2 with size 20 skips 20 rows.
        long offset = (long) (finalPage - 1) * finalSize;

        // A null, empty or whitespace-only status means no filter. A given status is upper-cased
        // for both the count and the page query, so 'draft' and 'DRAFT' select the same rows.
        boolean hasStatusFilter = status != null && !status.isBlank();

        log.info("📥 [FLOW-LIST] businessPhoneId={} status={} page={} size={}", businessPhoneId, status, finalPage, finalSize);

        // With a status filter the count covers only the flows in that status, so the pagination
        // metadata matches the filtered pages.
        return (hasStatusFilter
                ? flowRepository.countByBusinessPhoneIdAndStatus(businessPhoneId, status.toUpperCase())
                : flowRepository.countByBusinessPhoneId(businessPhoneId))
                .flatMap(totalCount -> {
                    // Selección de query según filtro
                    reactor.core.publisher.Flux<Flow> flux = hasStatusFilter
                            ? flowRepository.findAllPagedByBusinessPhoneIdAndStatus(businessPhoneId, status.toUpperCase(), finalSize, offset)
                            : flowRepository.findAllPagedByBusinessPhoneId(businessPhoneId, finalSize, offset);

                    return flux
                            .map(mapper::toDto)
                            .collectList()
                            .map(dtos -> {
                                // Example: 41 matching flows with size 20 give 3 pages. On page 3
                                // (offset 40) the metadata shows from 41, to min(60, 41) = 41, no
                                // next page and previous page 2.
                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                                long toIndex = Math.min(offset + finalSize, totalCount);

                                PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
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
                                        .build();

                                return PagedResponse.<FlowResponseDto>builder()
                                        .content(dtos)
                                        .pagination(metadata)
                                        .build();
                            });
                });
    }

    /**
     * Cached under the id in the 'flow' cache. createFlow, publish, deprecate, delete and
     * syncByBusinessPhone each evict every entry of that cache, so both cached lists and single
     * flows are dropped after any of them.
     */
    @Override
    @Cacheable(value = "flow", key = "#id", unless = "#result == null")
    public Mono<FlowResponseDto> findByIdResponse(Long id) {
        log.info("📥 [FLOW-GET] Consultando flow ID: {}", id);

        // Uses the same active-only lookup as the lifecycle methods. An empty result becomes a 404
        // error rather than an empty Mono.
        return flowRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Flow no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .map(mapper::toDto)
                .doOnSuccess(dto -> log.info("✅ [FLOW-GET] Flow '{}' encontrado (ID: {})", dto.getName(), id));
    }

    // ========================================
    // CICLO DE VIDA: PUBLISH / DEPRECATE / DELETE
    // ========================================

    @Override
    @CacheEvict(value = "flow", allEntries = true)
    public Mono<Void> publish(Long id) {
        // Validation errors are checked before publishing, as in creation. A non-empty
        // validation_errors array stops the publish with 422, and the stored status is not
        // touched.
        return withFlowAndPhone(id, (flow, phone) ->
                ensureNoValidationErrors(phone, flow.getMetaFlowId())
                        .then(metaFlowService.publishFlow(phone, flow.getMetaFlowId()))
                        .then(Mono.defer(() -> {
                            // Deferred like the other status changes, so PUBLISHED is stored only
                            // after the remote publish has succeeded.
                            flow.setStatus("PUBLISHED");
                            flow.setUpdatedAt(LocalDateTime.now());
                            return flowRepository.save(flow);
                        }))
        ).doOnSuccess(f -> log.info("✅ [FLOW] Flow ID {} publicado", id))
         .doOnError(e -> log.error("❌ [FLOW] Error publicando flow {}: {}", id, e.getMessage()))
         .then();
    }

    @Override
    @CacheEvict(value = "flow", allEntries = true)
    public Mono<Void> deprecate(Long id) {
        // Unlike publish, deprecate makes no validation check; it calls the remote deprecate and
        // then stores DEPRECATED.
        return withFlowAndPhone(id, (flow, phone) ->
                metaFlowService.deprecateFlow(phone, flow.getMetaFlowId())
                        .then(Mono.defer(() -> {
                            flow.setStatus("DEPRECATED");
                            flow.setUpdatedAt(LocalDateTime.now());
                            return flowRepository.save(flow);
                        }))
        ).doOnSuccess(f -> log.info("✅ [FLOW] Flow ID {} deprecado", id))
         .doOnError(e -> log.error("❌ [FLOW] Error deprecando flow {}: {}", id, e.getMessage()))
         .then();
    }

    /**
     * Elimina el flow en Meta y marca el registro local como DELETED
     * (no se borra físicamente).
     */
    @Override
    @CacheEvict(value = "flow", allEntries = true)
    public Mono<Void> delete(Long id) {
        // The remote delete runs first. Only if it succeeds does the row get status DELETED and a
        // new updatedAt.
        return withFlowAndPhone(id, (flow, phone) ->
                metaFlowService.deleteFlow(phone, flow.getMetaFlowId())
                        .then(Mono.defer(() -> {
                            flow.setStatus("DELETED");
                            flow.setUpdatedAt(LocalDateTime.now());
                            return flowRepository.save(flow);
                        }))
        ).doOnSuccess(f -> log.info("✅ [FLOW] Flow ID {} eliminado de Meta y catálogo local", id))
         .doOnError(e -> log.error("❌ [FLOW] Error eliminando flow {}: {}", id, e.getMessage()))
         .then();
    }

    /** Resuelve el flow local + su BusinessPhone y ejecuta la acción de ciclo de vida */
    private Mono<Flow> withFlowAndPhone(Long id, java.util.function.BiFunction<Flow, BusinessPhone, Mono<Flow>> action) {
        // Two lookups run in sequence: the active flow by id, then the active phone by the flow's
        // businessPhoneId. Each miss has its own 404 message, and the action runs only when both
        // exist. The lifecycle methods log the action's Flow result and then drop it with then().
        return flowRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Flow no encontrado con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(flow -> businessPhoneRepository.findByIdActive(flow.getBusinessPhoneId())
                        .switchIfEmpty(Mono.error(new CustomException("BusinessPhone no encontrado para el flow ID: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(phone -> action.apply(flow, phone)));
    }

    // ========================================
    // SINCRONIZACIÓN (Meta -> Local)
    // ========================================

    @Override
    @CacheEvict(value = "flow", allEntries = true)
    public Mono<Void> syncByBusinessPhone(Long businessPhoneId) {
        log.info("📥 [FLOW-SYNC] Sync manual solicitado para phone ID: {}", businessPhoneId);

        // Unlike createFlow, sync also requires the found phone to be operable.
        return businessPhoneRepository.findByIdActive(businessPhoneId)
                .switchIfEmpty(Mono.error(new CustomException("Teléfono no encontrado con ID: " + businessPhoneId, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Only the statuses ACTIVE and CONNECTED count as operable. Any other value,
                    // including null, gives a 400 with the status in the message; null is handled
                    // because the constant sits on the left of equals.
                    boolean operable = "ACTIVE".equals(phone.getStatus()) || "CONNECTED".equals(phone.getStatus());
                    if (!operable) {
                        return Mono.error(new CustomException("El teléfono con ID " + businessPhoneId + " no está operativo (estado: " + phone.getStatus() + ")", HttpStatus.BAD_REQUEST));
                    }
                    return syncFlows(phone);
                })
                .doOnSuccess(v -> log.info("✅ [FLOW-SYNC] Sync manual completado para phone ID: {}", businessPhoneId))
                .doOnError(e -> log.error("❌ [FLOW-SYNC] Error en sync manual para phone {}: {}", businessPhoneId, e.getMessage()));
    }

    private Mono<Void> syncFlows(BusinessPhone phone) {
        // concatMap processes remote flows one by one in list order, so each lookup and save
        // finishes before the next starts. Local rows whose remote id is missing from the list are
        // left unchanged.
        return metaFlowService.getFlows(phone)
                .flatMapMany(response -> {
                    // A null response or a null data list means there is nothing to sync, and the
                    // method completes without touching the repository.
                    if (response != null && response.getData() != null) {
                        return Flux.fromIterable(response.getData());
                    }
                    return Flux.empty();
                })
                .concatMap(metaFlow ->
                        flowRepository.findByMetaFlowId(metaFlow.getId())
                                .defaultIfEmpty(new Flow())
                                .flatMap(existing -> {
                                    // defaultIfEmpty supplies a fresh Flow when no row has this
                                    // remote id. Its null id marks it as new, and the same save
                                    // call below serves both the new and the existing case.
                                    boolean isNew = (existing.getId() == null);

                                    JsonNode newCategories = objectMapper.valueToTree(metaFlow.getCategories());

                                    // Name, status, categories and businessPhoneId always take the
                                    // remote values, so local changes to them are overwritten on
                                    // each sync. The status is stored exactly as reported, with no
                                    // upper-casing.
                                    existing.setBusinessPhoneId(phone.getId());
                                    existing.setMetaFlowId(metaFlow.getId());
                                    existing.setName(metaFlow.getName());
                                    existing.setStatus(metaFlow.getStatus());
                                    existing.setCategories(newCategories);
                                    // A null json_version keeps whatever version the row already
                                    // had.
                                    if (metaFlow.getJson_version() != null) {
                                        existing.setJsonVersion(metaFlow.getJson_version());
                                    }

                                    // flow_json solo se inicializa en registros nuevos; nunca se pisa el existente
                                    if (isNew && existing.getFlowJson() == null) {
                                        // New rows get an empty JSON object rather than null.
                                        existing.setFlowJson(objectMapper.createObjectNode());
                                    }
                                    // Both timestamps are set on every sync, even when no field
                                    // changed.
                                    existing.setLastSyncAt(LocalDateTime.now());
                                    existing.setUpdatedAt(LocalDateTime.now());

                                    return flowRepository.save(existing);
                                })
                )
                .then();
    }

    // ========================================
    // CONSTRUCTOR
    // ========================================

    public FlowServiceImpl(final FlowRepository flowRepository,
                           final BusinessPhoneRepository businessPhoneRepository,
                           final MetaFlowService metaFlowService,
                           final FlowMapper mapper,
                           final ObjectMapper objectMapper) {
        this.flowRepository = flowRepository;
        this.businessPhoneRepository = businessPhoneRepository;
        this.metaFlowService = metaFlowService;
        this.mapper = mapper;
        this.objectMapper = objectMapper;
    }
}
