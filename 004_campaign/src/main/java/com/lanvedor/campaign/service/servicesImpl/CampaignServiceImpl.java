/*
 * Implements the campaign service for a business phone number: it passes template operations on
 * Meta straight to a management service, and it creates, schedules, lists, executes and
 * soft-deletes campaigns and bumps their delivery counters. Reads by ID, execution, detail paging
 * and deletion all go through findById, which walks campaign → template catalog → business phone
 * and rejects a phone number that does not match. Creation saves through the factory service
 * first. For scheduled campaigns it then saves a schedule keyed by the new campaign ID, and every
 * creation ends with an audit entry. Paged listings normalize page and size, run a count and a
 * page query together, and derive pagination metadata from both results.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.ScheduleResponseDto;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.dto.TemplateConfigDto;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignSchedule;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.CampaignScheduleRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.CampaignExecutionService;
import com.lanvedor.campaign.service.services.CampaignFactoryService;
import com.lanvedor.campaign.service.services.CampaignService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación de CampaignService.
 * Coordina las operaciones de campaña delegando en servicios especializados.
 * La lógica de creación y ejecución está en CampaignFactoryService y CampaignExecutionService.
 */
@Slf4j
@Service
public class CampaignServiceImpl implements CampaignService {


    /**
     * Backs the active lookup by ID, per-phone counting and paging, the save that records a soft
     * delete, and the paired metadata/counter increments.
     */
    private final CampaignRepository repository;
    /**
     * Used by both creation methods to prepare and persist a campaign before any schedule or audit
     * step runs.
     */
    @Lazy
    private final CampaignFactoryService factoryService;
    @Lazy
    private final CampaignExecutionService executionService;
    /**
     * Looks up business phones both by numeric ID and by phone number string; the string form is
     * the owner key that callers pass throughout this class.
     */
    private final BusinessPhoneService businessPhoneService;
    /**
     * Converts both campaigns and campaign detail rows to their response DTOs.
     */
    private final CampaignMapper mapper;
    private final AuditService auditService;
    /**
     * Read directly in findById and updateTemplateConfig to reach a template's business phone ID
     * for the ownership checks.
     */
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * Supplies template names for audit messages, the filtered or approved-only template listings,
     * and the local config update.
     */
    private final TemplateCatalogService templateCatalogService;
    /**
     * The agent found here gives the audit user name: preferred username when present, otherwise
     * email.
     */
    private final AgentService agentService;
    /**
     * Used only by resolvePhoneId, for channel values that are not numeric.
     */
    private final ChannelRepository channelRepository;
    @Lazy
    private final CampaignDetailService campaignDetailService;
    /**
     * Used only by createCampaignWithSchedule to persist the schedule row after the campaign
     * exists.
     */
    private final CampaignScheduleRepository scheduleRepository;
    /**
     * Receives the three Meta template calls unchanged, together with the caller's phone number.
     */
    private final TemplateManagementService templateManagementService;

    /**
     * Crea una nueva plantilla en Meta.
     */
    @Override
    public Mono<JsonNode> createTemplate(TemplateFormDto templateRequest, String phoneNumber) {
        // Pure delegation: no phone ownership check happens at this level.
        return templateManagementService.createTemplate(templateRequest, phoneNumber);
    }
    /**
     * Elimina una plantilla en Meta.
     */
    @Override
    public Mono<JsonNode> deleteTemplate(String name, String phoneNumber) {
        // Deletion is keyed by template name while update is keyed by id; both forward the phone
        // number as given.
        return templateManagementService.deleteTemplate(name, phoneNumber);
    }

    /**
     * Actualiza una plantilla en Meta.
     */
    @Override
    public Mono<JsonNode> updateTemplate(String id, TemplateFormDto templateRequest, String phoneNumber) {
        return templateManagementService.updateTemplate(id, templateRequest, phoneNumber);
    }

    /**
     * Resuelve el ID del teléfono de negocio.
     */
    @Override
    public Mono<Long> resolvePhoneId(String canal) {
        // Null, empty and whitespace-only values are all rejected with 400 before any lookup runs.
        if (canal == null || canal.isBlank()) {
            log.error("❌ [SERVICE] El canal es obligatorio y no puede estar vacío.");
            return Mono.error(new CustomException("El canal es obligatorio", HttpStatus.BAD_REQUEST));
        }
        try {
            // A value that parses as a long, for example "15", is treated as a business phone ID
            // and looked up directly.
            Long phoneId = Long.parseLong(canal);
            // Mapping back to getId makes this an existence check: the emitted ID equals the
            // parsed one, but only if the phone is found.
            return businessPhoneService.findById(phoneId)
                    .map(BusinessPhone::getId)
                    .switchIfEmpty(Mono.defer(() -> {
                        log.warn("⚠️ [SERVICE] Teléfono ID {} no encontrado.", phoneId);
                        return Mono.error(new CustomException("No se encontró el teléfono con ID: " + phoneId, HttpStatus.NOT_FOUND));
                    }));
        } catch (NumberFormatException e) {
            // Reached for any value that Long.parseLong rejects, such as a channel name or digits
            // beyond the long range. next() keeps only the first channel with that value.
            return channelRepository.findByValue(canal)
                    .next()
                    .flatMap(channel -> {
                        // A channel that exists but has no linked phone gives 400, which keeps it
                        // apart from the 404 for no matching channel.
                        if (channel.getBusinessPhoneId() == null) {
                            log.error("❌ [SERVICE] El canal '{}' (ID: {}) no tiene un teléfono vinculado.", canal, channel.getId());
                            return Mono.error(new CustomException("El canal '" + canal + "' no tiene un teléfono vinculado", HttpStatus.BAD_REQUEST));
                        }
                        return Mono.just(channel.getBusinessPhoneId());
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        log.warn("⚠️ [SERVICE] No se encontró canal para el valor: {}", canal);
                        return Mono.error(new CustomException("No se encontró la configuración para el canal: " + canal, HttpStatus.NOT_FOUND));
                    }));
        }
    }


    /**
     * Crea una nueva campaña inmediata delegando en CampaignFactoryService.
     */
    @Override
    public Mono<Campaign> createCampaign(Campaign campaign) {
        // Saving comes first because the audit entry needs the generated campaign ID.
        return factoryService.prepareAndSave(campaign)
                .flatMap(saved -> agentService.findById(saved.getAgentId())
                        .flatMap(agent -> {
                            // The audit user falls back to email when the agent has no preferred
                            // username.
                            String userName = (agent.getPreferredUsername() != null)
                                    ? agent.getPreferredUsername()
                                    : agent.getEmail();
                            // thenReturn emits the saved campaign only after the audit write
                            // completes. If the agent or template lookup completes empty, the
                            // whole result completes empty.
                            return templateCatalogService.findByIdResponse(saved.getTemplateCatalogId())
                                    .flatMap(template -> auditService.log(
                                            userName,
                                            "CREATE_CAMPAIGN",
                                            saved.getId().toString(),
                                            "SUCCESS",
                                            "Campaña creada: " + template.getName()
                                    ))
                                    .thenReturn(saved);
                        }))
                .doOnError(e -> log.error("❌ [SERVICE] Falló preparación de campaña: {}", e.getMessage()));
    }

    /**
     * Crea una nueva campaña programada delegando en CampaignFactoryService.
     */
    @Override
    public Mono<Campaign> createCampaignWithSchedule(Campaign campaign, java.time.LocalDateTime scheduledAt,
                                                      String recurrenceType, Integer recurrenceInterval,
                                                      java.time.LocalDateTime startDate, java.time.LocalDateTime endDate) {
        // Logs the template ID from the incoming campaign, before the factory service has prepared
        // it.
        log.info("🚀 [SERVICE] Creando campaña con programación para el template ID: {}", campaign.getTemplateCatalogId());
        // The campaign must be persisted before the schedule is built, because the schedule stores
        // the saved campaign ID.
        return factoryService.prepareAndSave(campaign)
                .flatMap(saved -> {
                    // Defaults: a null scheduledAt becomes now and a null recurrenceType becomes
                    // "NONE". Status always starts as "ACTIVE". Interval, start and end are stored
                    // as given, nulls included.
                    CampaignSchedule schedule = CampaignSchedule.builder()
                            .campaignId(saved.getId())
                            .scheduledAt(scheduledAt != null ? scheduledAt : java.time.LocalDateTime.now())
                            .recurrenceType(recurrenceType != null ? recurrenceType : "NONE")
                            .recurrenceInterval(recurrenceInterval)
                            .startDate(startDate)
                            .endDate(endDate)
                            .status("ACTIVE")
                            .createdAt(java.time.LocalDateTime.now())
                            .updatedAt(java.time.LocalDateTime.now())
                            .build();

                    // The saved schedule, not the local builder object, is attached, so values the
                    // database assigns are what the caller sees.
                    return scheduleRepository.save(schedule)
                            .flatMap(savedSchedule -> {
                                saved.setSchedule(savedSchedule);
                                // Case-insensitive check: "weekly" with interval 2 gives
                                // RECURRENTE with recurrenciaType "weekly". Null or "none" gives
                                // SIMPLE with recurrenciaType null.
                                boolean isRecurrente = savedSchedule.getRecurrenceType() != null &&
                                        !savedSchedule.getRecurrenceType().equalsIgnoreCase("NONE");
                                // The interval and end date are copied even for SIMPLE schedules;
                                // only the recurrence type is blanked.
                                saved.setScheduleInfo(ScheduleResponseDto.builder()
                                        .ejecutarEn(savedSchedule.getScheduledAt())
                                        .tipoProgramacion(isRecurrente ? "RECURRENTE" : "SIMPLE")
                                        .recurrenciaType(isRecurrente ? savedSchedule.getRecurrenceType() : null)
                                        .recurrenciaIntervalo(savedSchedule.getRecurrenceInterval())
                                        .finEn(savedSchedule.getEndDate())
                                        .build());
                                // Same agent and template audit sequence as createCampaign, under
                                // the action CREATE_CAMPAIGN_SCHEDULED.
                                return agentService.findById(saved.getAgentId())
                                        .flatMap(agent -> {
                                            String userName = (agent.getPreferredUsername() != null)
                                                    ? agent.getPreferredUsername()
                                                    : agent.getEmail();
                                            return templateCatalogService.findByIdResponse(saved.getTemplateCatalogId())
                                                    .flatMap(template -> auditService.log(
                                                            userName,
                                                            "CREATE_CAMPAIGN_SCHEDULED",
                                                            saved.getId().toString(),
                                                            "SUCCESS",
                                                            "Campaña programada creada: " + template.getName()
                                                    ))
                                                    .thenReturn(saved);
                                        });
                            });
                })
                .doOnError(e -> log.error("❌ [SERVICE] Falló preparación de campaña programada: {}", e.getMessage()));
    }

    /**
     * Ejecuta el despacho técnico de una campaña.
     */
    @Override
    public Mono<Void> executeCampaign(Long campaignId, String phoneNumber) {
        // Logs the request before the ownership lookup, so it appears even when access is later
        // refused.
        log.info("🚀 [SERVICE] Ejecutando campaña {} para el teléfono {}", campaignId, phoneNumber);
        // Runs the ownership check first. Execution receives only the ID, and if findById
        // completes empty nothing is dispatched.
        return findById(campaignId, phoneNumber)
                .flatMap(c -> executionService.execute(c.getId()));
    }

    /**
     * Busca una campaña por ID y la mapea a DTO.
     */
    @Override
    public Mono<CampaignResponseDto> findByIdDto(Long id, String phoneNumber) {
        // Shares the ownership rules of findById; only the result shape differs.
        return findById(id, phoneNumber).map(mapper::toDto);
    }

    /**
     * Busca una campaña por ID asegurando que pertenezca al phoneNumber.
     */
    @Override
    public Mono<Campaign> findById(Long id, String phoneNumber) {
        // The chain is campaign, then its template, then that template's business phone. An empty
        // step anywhere makes the result empty rather than an error.
        return repository.findByIdActive(id)
                .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                        .flatMap(template -> businessPhoneService.findById(template.getBusinessPhoneId()))
                        .flatMap(phoneEntity -> {
                            // A found campaign whose template belongs to another number gives 403,
                            // not an empty result.
                            if (!phoneEntity.getPhoneNumber().equals(phoneNumber)) {
                                return Mono.error(new CustomException("La campaña no pertenece al teléfono especificado", HttpStatus.FORBIDDEN));
                            }
                            return Mono.just(campaign);
                        }));
    }

    /**
     * Obtiene todas las campañas del phoneNumber de forma paginada.
     */
    @Override
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String phoneNumber, Integer page, Integer size) {
        // Null or values below 1 fall back to page 1 and size 20; for example, page 0 with size
        // null becomes page 1 with size 20.
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;

        // Casting before multiplying keeps a large page times size from overflowing int; page 3
        // with size 20 gives offset 40.
        long offset = (long) (finalPage - 1) * finalSize;

        // An unknown phone number is an explicit 404 here, unlike findById, which completes empty.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Neither query runs yet; both are subscribed together by zip below.
                    Mono<Long> totalCountMono = repository.countByBusinessPhoneId(phone.getId());
                    Mono<List<CampaignResponseDto>> contentMono = repository.findByBusinessPhoneIdPaged(phone.getId(), finalSize, offset)
                            .map(mapper::toDto)
                            .collectList();

                    // zip waits for both the count and the collected page. collectList always
                    // emits a list, which may be empty.
                    return Mono.zip(totalCountMono, contentMono).map(tuple -> {
                        long totalCount = tuple.getT1();
                        List<CampaignResponseDto> content = tuple.getT2();

                        // Worked example: 45 campaigns with size 20 give ceil(2.25) = 3 pages; 0
                        // campaigns give 0 pages.
                        int totalPages = (int) Math.ceil((double) totalCount / finalSize);

                        // For page 3, size 20 and total 45: from = 41, to = min(60, 45) = 45,
                        // hasNextPage false, prevPage 2. With total 0, from is 0 and to is 0.
                        PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                .currentPage(finalPage)
                                .perPage(finalSize)
                                .totalPages(totalPages)
                                .totalCount(totalCount)
                                .from(totalCount == 0 ? 0 : (long) (finalPage - 1) * finalSize + 1)
                                .to(Math.min((long) finalPage * finalSize, totalCount))
                                .hasNextPage(finalPage < totalPages)
                                .hasPrevPage(finalPage > 1)
                                .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                .build();

                        return PagedResponse.<CampaignResponseDto>builder()
                                .content(content)
                                .pagination(metadata)
                                .build();
                    });
                });
    }

    /**
     * Obtiene las plantillas del phoneNumber; sin filtros devuelve solo las aprobadas.
     */
    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> getTemplates(
            String phoneNumber, String name, String category, String headerType, String status, Integer page, Integer size) {
        
        // Any non-null filter counts, so an empty string still switches to the filtered query.
        boolean hasFilters = name != null || category != null || headerType != null || status != null;

        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // page and size go to the catalog service unnormalized; its own defaults
                    // apply.
                    if (hasFilters) {
                        return templateCatalogService.findAllFiltered(phone.getId(), name, category, headerType, status, page, size);
                    } else {
                        // With no filters the listing is limited to APPROVED templates.
                        return templateCatalogService.findAll(phone.getId(), "APPROVED", page, size);
                    }
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error al obtener plantillas para {}: {}", phoneNumber, e.getMessage()));
    }

    /**
     * Obtiene los detalles técnicos de una campaña de forma paginada.
     */
    @Override
    public Mono<PagedResponse<CampaignDetailResponseDto>> getCampaignDetails(Long campaignId, String phoneNumber, Integer page, Integer size) {
        // Ownership is verified before any detail query, so another number's campaign yields 403
        // before counting.
        return findById(campaignId, phoneNumber)
                .flatMap(c -> {
                    // Same normalization as findAllPaged: null or values below 1 become page 1 and
                    // size 20.
                    int finalPage = (page != null && page >= 1) ? page : 1;
                    int finalSize = (size != null && size >= 1) ? size : 20;

                    long offset = (long) (finalPage - 1) * finalSize;

                    // Count and page are keyed by the requested campaignId, which matched the
                    // owned campaign in findById.
                    Mono<Long> totalCountMono = campaignDetailService.countByCampaignId(campaignId);
                    Flux<com.lanvedor.campaign.entity.CampaignDetail> contentFlux = campaignDetailService.findByCampaignIdPaged(campaignId, finalSize, offset);

                    return Mono.zip(totalCountMono, contentFlux.map(mapper::toDto).collectList())
                            .map(tuple -> {
                                long totalCount = tuple.getT1();
                                List<CampaignDetailResponseDto> content = tuple.getT2();

                                // For example, 101 details at size 50 give 3 pages.
                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);

                                // from and to are taken from offset: page 2 of size 50 with 101
                                // rows gives from 51 and to min(100, 101) = 100.
                                PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                        .currentPage(finalPage)
                                        .perPage(finalSize)
                                        .totalPages(totalPages)
                                        .totalCount(totalCount)
                                        .from(totalCount == 0 ? 0 : offset + 1)
                                        .to(Math.min(offset + finalSize, totalCount))
                                        .hasNextPage(finalPage < totalPages)
                                        .hasPrevPage(finalPage > 1)
                                        .nextPage(finalPage < totalPages ? finalPage + 1 : null)
                                        .prevPage(finalPage > 1 ? finalPage - 1 : null)
                                        .build();

                                return PagedResponse.<CampaignDetailResponseDto>builder()
                                        .content(content)
                                        .pagination(metadata)
                                        .build();
                            });
                }).doOnError(e -> log.error("❌ [SERVICE] Error al obtener detalles de campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Mono.when subscribes to both updates together and completes only when both finish. There is
     * no ordering between them, and an error from either fails the result.
     */
    @Override
    public Mono<Void> incrementSentCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "SENT"),
                repository.incrementSentCount(campaignId)
        ).doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar envíos de campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Same paired update as sent, under the DELIVERED key and the delivered counter.
     */
    @Override
    public Mono<Void> incrementDeliveredCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "DELIVERED"),
                repository.incrementDeliveredCount(campaignId)
        ).doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar entregas de campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Same paired update under READ and the read counter.
     */
    @Override
    public Mono<Void> incrementReadCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "READ"),
                repository.incrementReadCount(campaignId)
        ).doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar lecturas de campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Same paired update under RESPONDED and the responded counter.
     */
    @Override
    public Mono<Void> incrementRespondedCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "RESPONDED"),
                repository.incrementRespondedCount(campaignId)
        ).doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar respuestas de campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Same paired update under FAILED and the failed counter; failures are logged and still
     * propagated to the caller.
     */
    @Override
    public Mono<Void> incrementFailedCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "FAILED"),
                repository.incrementFailedCount(campaignId)
        ).doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar fallos de campaña {}: {}", campaignId, e.getMessage()));
    }

    @Override
    public Mono<TemplateCatalog> updateTemplateConfig(Long id, TemplateConfigDto config, String phoneNumber) {
        // Unlike campaign methods, ownership here is checked against the template directly, not
        // through a campaign.
        log.info("🚀 [SERVICE] Actualizando configuración de la plantilla: {} (Phone: {})", id, phoneNumber);
        // The phone must exist (404 otherwise) before the template is even loaded.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone ->
                        templateCatalogRepository.findById(id)
                                .switchIfEmpty(Mono.error(new CustomException("Plantilla no encontrada: " + id, HttpStatus.NOT_FOUND)))
                                .flatMap(template -> {
                                    // Compares phone IDs with equals. A template with a null
                                    // business phone ID never matches and gets 403.
                                    if (!phone.getId().equals(template.getBusinessPhoneId())) {
                                        return Mono.error(new CustomException("La plantilla no pertenece al número indicado", HttpStatus.FORBIDDEN));
                                    }
                                    // Only after both checks does the catalog service apply the
                                    // config, keyed by the template id.
                                    return templateCatalogService.updateTemplateConfig(id, config);
                                })
                )
                .doOnError(e -> log.error("❌ [SERVICE] Error actualizando config local de plantilla {}: {}", id, e.getMessage()));
    }

    /**
     * Elimina lógicamente una campaña para un phoneNumber específico.
     */
    @Override
    public Mono<Void> delete(Long id, String phoneNumber) {
        // Goes through findById, so only a campaign owned by this phone number is deleted.
        return findById(id, phoneNumber)
                .flatMap(campaign -> {
                    // Soft delete: the row stays and only the status and updatedAt change before
                    // saving.
                    campaign.setStatus("DELETED");
                    campaign.setUpdatedAt(LocalDateTime.now());
                    // The audit uses the agent stored on the saved campaign and the requested id.
                    // then() drops the audit value so the caller receives an empty completion.
                    // doOnSuccess also fires when the chain completes empty.
                    return repository.save(campaign).flatMap(saved -> agentService.findById(saved.getAgentId())
                            .flatMap(agent -> {
                                String userName = (agent.getPreferredUsername() != null)
                                        ? agent.getPreferredUsername()
                                        : agent.getEmail();
                                return auditService.log(
                                        userName,
                                        "DELETE_CAMPAIGN",
                                        id.toString(),
                                        "SUCCESS",
                                        "Campaña eliminada"
                                );
                            })
                    );
                })
                .doOnSuccess(v -> log.info("✅ Campaña eliminada lógicamente ID: {} para el teléfono: {}", id, phoneNumber))
                .doOnError(e -> log.error("❌ [SERVICE] Error al eliminar campaña {}: {}", id, e.getMessage()))
                .then();
    }

    /**
     * @param repository Repositorio de campañas.
     * @param factoryService Servicio de creación y preparación de campañas.
     * @param executionService Servicio de ejecución y despacho de mensajes.
     * @param businessPhoneService Servicio de números de teléfono de negocio.
     * @param mapper Mapeador de entidades a DTOs.
     * @param auditService Servicio de auditoría.
     * @param templateCatalogRepository Repositorio de catálogo de plantillas.
     * @param templateCatalogService Servicio de catálogo de plantillas.
     * @param agentService Servicio de agentes.
     * @param channelRepository Repositorio de canales.
     * @param campaignDetailService Servicio de detalles de campaña.
     * @param scheduleRepository Repositorio de programaciones de campaña.
     * @param templateManagementService Servicio que gestiona plantillas en Meta.
     */
    public CampaignServiceImpl(final CampaignRepository repository, @Lazy final CampaignFactoryService factoryService,
                               @Lazy final CampaignExecutionService executionService, final BusinessPhoneService businessPhoneService,
                               final CampaignMapper mapper, final AuditService auditService,
                               final TemplateCatalogRepository templateCatalogRepository,
                               final TemplateCatalogService templateCatalogService, final AgentService agentService,
                               final ChannelRepository channelRepository, @Lazy final CampaignDetailService campaignDetailService,
                               final CampaignScheduleRepository scheduleRepository,
                               final TemplateManagementService templateManagementService) {
        // Each parameter is stored as given. The three @Lazy parameters get Spring lazy-resolution
        // proxies, so their real beans are looked up on first use rather than at construction.
        this.repository = repository;
        this.factoryService = factoryService;
        this.executionService = executionService;
        this.businessPhoneService = businessPhoneService;
        this.mapper = mapper;
        this.auditService = auditService;
        this.templateCatalogRepository = templateCatalogRepository;
        this.templateCatalogService = templateCatalogService;
        this.agentService = agentService;
        this.channelRepository = channelRepository;
        this.campaignDetailService = campaignDetailService;
        this.scheduleRepository = scheduleRepository;
        this.templateManagementService = templateManagementService;
    }
}
