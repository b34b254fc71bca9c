package com.lanvedor.campaign.service.servicesImpl;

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
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.CampaignSchedule;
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
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.service.services.PhoneCapacityService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.service.services.TemplateManagementService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class CampaignServiceImpl implements CampaignService {

    private static final Logger log = LoggerFactory.getLogger(CampaignServiceImpl.class);

    private final CampaignRepository repository;
    /**
     * Lazy dependencies break circular bean references with the factory, execution, detail and
     * capacity services. The proxies are resolved on first use.
     */
    @Lazy
    private final CampaignFactoryService factoryService;

    @Lazy
    private final CampaignExecutionService executionService;

    /**
     * Prefixes the execution lock key, so the key name depends on this application name.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    private final BusinessPhoneService businessPhoneService;
    private final CampaignMapper mapper;
    private final AuditService auditService;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final TemplateCatalogService templateCatalogService;
    private final AgentService agentService;
    private final ChannelRepository channelRepository;
    @Lazy
    private final CampaignDetailService campaignDetailService;
    private final CampaignScheduleRepository scheduleRepository;
    private final TemplateManagementService templateManagementService;
    private final ClientService clientService;
    @Lazy
    private final PhoneCapacityService phoneCapacityService;
    private final RedissonClient redissonClient;

    @Override
    public Mono<JsonNode> createTemplate(TemplateFormDto templateRequest, String phoneNumber) {
        return templateManagementService.createTemplate(templateRequest, phoneNumber);
    }

    @Override
    public Mono<JsonNode> deleteTemplate(String name, String phoneNumber) {
        return templateManagementService.deleteTemplate(name, phoneNumber);
    }

    @Override
    public Mono<JsonNode> updateTemplate(String id, TemplateFormDto templateRequest, String phoneNumber) {
        return templateManagementService.updateTemplate(id, templateRequest, phoneNumber);
    }

    @Override
    public Mono<Long> resolvePhoneId(String canal) {
        // Null or blank input is rejected before parsing. A numeric value is taken as a business
        // phone id, and anything else is looked up as a channel value.
        if (canal == null || canal.isBlank()) {
            log.error("❌ [SERVICE] El canal es obligatorio y no puede estar vacío.");
            return Mono.error(new CustomException("El canal es obligatorio", HttpStatus.BAD_REQUEST));
        }

        try {
            // Any value that parses as a long is always treated as a phone id and is never looked
            // up as a channel value, even when such a channel exists.
            Long phoneId = Long.parseLong(canal);
            return businessPhoneService.findById(phoneId)
                    .map(BusinessPhone::getId)
                    .switchIfEmpty(Mono.defer(() -> {
                        log.warn("⚠️ [SERVICE] Teléfono ID {} no encontrado.", phoneId);
                        return Mono.error(new CustomException("No se encontró el teléfono con ID: " + phoneId,
                                HttpStatus.NOT_FOUND));
                    }));
        } catch (NumberFormatException e) {
            return channelRepository.findOneByValue(canal)
                    .flatMap(channel -> {
                        // A channel row without a linked phone is a 400, while a missing channel
                        // is a 404.
                        if (channel.getBusinessPhoneId() == null) {
                            log.error("❌ [SERVICE] El canal '{}' (ID: {}) no tiene un teléfono vinculado.", canal,
                                    channel.getId());
                            return Mono.error(
                                    new CustomException("El canal '" + canal + "' no tiene un teléfono vinculado",
                                            HttpStatus.BAD_REQUEST));
                        }
                        return Mono.just(channel.getBusinessPhoneId());
                    })
                    .switchIfEmpty(Mono.defer(() -> {
                        log.warn("⚠️ [SERVICE] No se encontró canal para el valor: {}", canal);
                        return Mono.error(
                                new CustomException("No se encontró la configuración para el canal: " + canal,
                                        HttpStatus.NOT_FOUND));
                    }));
        }
    }

    @Override
    public Mono<Campaign> createCampaign(Campaign campaign) {
        // The audit entry is written only when the agent and the template are both found. If
        // either is missing, the chain finishes empty and the caller gets no campaign, even though
        // it has already been saved.
        return factoryService.prepareAndSave(campaign)
                .flatMap(saved -> agentService.findById(saved.getAgentId())
                        .flatMap(agent -> {
                            String userName = agent.getPreferredUsername() != null ? agent.getPreferredUsername()
                                    : agent.getEmail();
                            return templateCatalogService.findByIdResponse(saved.getTemplateCatalogId())
                                    .flatMap(template -> auditService.log(userName, "CREATE_CAMPAIGN",
                                            saved.getId().toString(), "SUCCESS",
                                            "Campaña creada: " + template.getName()))
                                    .thenReturn(saved);
                        }))
                .doOnError(e -> log.error("❌ [SERVICE] Falló preparación de campaña: {}", e.getMessage()));
    }

    @Override
    public Mono<Campaign> createCampaignWithSchedule(Campaign campaign, LocalDateTime scheduledAt,
            String recurrenceType,
            Integer recurrenceInterval, LocalDateTime startDate, LocalDateTime endDate) {
        log.info("🚀 [SERVICE] Creando campaña con programación para el template ID: {}",
                campaign.getTemplateCatalogId());

        return factoryService.prepareAndSave(campaign)
                .flatMap(saved -> {
                    // A null recurrence type is stored as NONE. For NONE the start date is forced
                    // to the scheduled time, or to now, and any startDate passed in is ignored.
                    String resolvedRecurrenceType = recurrenceType != null ? recurrenceType : "NONE";
                    LocalDateTime resolvedStartDate = startDate;

                    if ("NONE".equalsIgnoreCase(resolvedRecurrenceType)) {
                        resolvedStartDate = scheduledAt != null ? scheduledAt : LocalDateTime.now();
                    }

                    CampaignSchedule schedule = CampaignSchedule.builder()
                            .campaignId(saved.getId())
                            .scheduledAt(scheduledAt != null ? scheduledAt : LocalDateTime.now())
                            .recurrenceType(resolvedRecurrenceType)
                            .recurrenceInterval(recurrenceInterval)
                            .startDate(resolvedStartDate)
                            .endDate(endDate)
                            .status("ACTIVE")
                            .createdAt(LocalDateTime.now())
                            .updatedAt(LocalDateTime.now())
                            .build();

                    // The campaign is saved by the factory before this point. If saving the
                    // schedule fails, the campaign is left without a schedule and is not rolled
                    // back.
                    return scheduleRepository.save(schedule)
                            .flatMap(savedSchedule -> {
                                saved.setSchedule(savedSchedule);
                                return agentService.findById(saved.getAgentId())
                                        .flatMap(agent -> {
                                            String userName = agent.getPreferredUsername() != null
                                                    ? agent.getPreferredUsername()
                                                    : agent.getEmail();
                                            return templateCatalogService.findByIdResponse(saved.getTemplateCatalogId())
                                                    .flatMap(
                                                            template -> auditService.log(userName,
                                                                    "CREATE_CAMPAIGN_SCHEDULED",
                                                                    saved.getId().toString(), "SUCCESS",
                                                                    "Campaña programada creada: "
                                                                            + template.getName()))
                                                    .thenReturn(saved);
                                        });
                            });
                })
                .doOnError(e -> log.error("❌ [SERVICE] Falló preparación de campaña programada: {}", e.getMessage()));
    }

    @Override
    public Mono<Void> executeCampaign(Long campaignId, String phoneNumber, Boolean useInstantQuota) {
        log.info("🚀 [SERVICE] Ejecutando campaña {} para el teléfono {} (useInstantQuota={})", campaignId, phoneNumber,
                useInstantQuota);
        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> {
                    // A null total counts as 0, and any count of 1 or less is not treated as bulk.
                    // That decides which agent quota bucket is charged or refunded.
                    int count = campaign.getTotalMessages() != null ? campaign.getTotalMessages() : 0;
                    boolean isBulk = count > 1;

                    // Reset FAILED or CANCELLED_LIMIT details to PENDING automatically on execute
                    Mono<Void> resetDetails = campaignDetailService.findByCampaignId(campaign.getId())
                            .flatMap(detail -> {
                                String status = detail.getMessageStatus();
                                if ("FAILED".equals(status) || "CANCELLED_LIMIT".equals(status)) {
                                    detail.setMessageStatus("PENDING");
                                    detail.setErrorCode(null);
                                    detail.setErrorDescription(null);
                                    detail.setFailedAt(null);
                                    return campaignDetailService.save(detail);
                                }
                                return Mono.just(detail);
                            })
                            .then();

                    // Instant-quota path: charge the agent's instant quota, refund the programmed
                    // quota that was booked for this campaign, reserve instant capacity on the
                    // phone and release the programmed reservation. Only the two releases tolerate
                    // errors. If the charge or the instant reservation fails, nothing is saved and
                    // the campaign keeps its status; a refused reservation gives the instant charge
                    // back and books the programmed quota again when the campaign runs today.
                    if (Boolean.TRUE.equals(useInstantQuota)) {
                        return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                .flatMap(template -> businessPhoneService.findById(template.getBusinessPhoneId())
                                        .flatMap(phone -> agentService.findById(campaign.getAgentId())
                                                .flatMap(agent -> scheduleRepository
                                                        .findByCampaignId(campaign.getId())
                                                        .next()
                                                        .map(schedule -> schedule.getScheduledAt() != null
                                                                ? schedule.getScheduledAt().toLocalDate()
                                                                : LocalDate.now())
                                                        .defaultIfEmpty(LocalDate.now())
                                                        .flatMap(targetDate -> agentService.processAgentSend(
                                                                campaign.getAgentId(),
                                                                isBulk, false, count)
                                                                // Revert the programmed agent quota; failures are
                                                                // only logged
                                                                .then(agentService.revertAgentSend(
                                                                        campaign.getAgentId(), isBulk, true, count)
                                                                        .onErrorResume(e -> {
                                                                            log.warn(
                                                                                    "⚠️ [SERVICE] No se pudo revertir cuota programada para campaña {} (posible saldo 0): {}",
                                                                                    campaign.getId(), e.getMessage());
                                                                            return Mono.empty();
                                                                        }))
                                                                .then(phoneCapacityService.validateAndReserveInstant(
                                                                        phone.getId(),
                                                                        count)
                                                                        .onErrorResume(e -> agentService.revertAgentSend(
                                                                                campaign.getAgentId(), isBulk, false, count)
                                                                                .then(targetDate.equals(LocalDate.now())
                                                                                        ? agentService.processAgentSend(campaign.getAgentId(), isBulk, true, count)
                                                                                        : Mono.empty())
                                                                                .then(Mono.error(e))))
                                                                .then(phoneCapacityService.removeProgrammedReservation(
                                                                        phone.getId(), count,
                                                                        targetDate)
                                                                        .onErrorResume(e -> {
                                                                            log.warn(
                                                                                    "⚠️ [SERVICE] No se pudo remover reserva programada del teléfono para campaña {}: {}",
                                                                                    campaign.getId(), e.getMessage());
                                                                            return Mono.empty();
                                                                        }))
                                                                .then(resetDetails)
                                                                .then(Mono.defer(() -> {
                                                                    campaign.setStatus("PROCESSING");
                                                                    campaign.setScheduled(false);
                                                                    campaign.setUpdatedAt(LocalDateTime.now());
                                                                    return repository.save(campaign);
                                                                }))))));
                    }

                    // Standard (non-instant) execute: reset details and set status
                    return resetDetails.then(Mono.defer(() -> {
                        campaign.setStatus("PROCESSING");
                        campaign.setUpdatedAt(LocalDateTime.now());
                        return repository.save(campaign);
                    }));
                })
                .flatMap(c -> {
                    // Forzar desbloqueo de lock residual antes de la ejecución manual
                    String lockKey = applicationName + ":lock:campaign:execute:" + c.getId();
                    RLock lock = redissonClient.getLock(lockKey);
                    try {
                        if (lock.isLocked()) {
                            log.info(
                                    "🔓 [SERVICE] Forzando desbloqueo del lock para campaña {} antes de la ejecución manual.",
                                    c.getId());
                            // forceUnlock releases the lock whatever thread or node holds it, so
                            // this also frees a lock that a live run is still using. Failures are
                            // only logged and execution goes ahead.
                            lock.forceUnlock();
                        }
                    } catch (Exception e) {
                        log.warn("⚠️ [SERVICE] No se pudo forzar el desbloqueo del lock para campaña {}: {}", c.getId(),
                                e.getMessage());
                    }

                    // Si useInstantQuota es true, marcamos scheduled=true
                    return executionService.execute(c.getId())
                            .flatMap(res -> {
                                // false means execute did not get the lock. The campaign was
                                // already saved as PROCESSING above, so it is reloaded and set
                                // back to SCHEDULED before the 409 is raised, keeping it editable
                                // and able to run again; quota that the instant-quota path moved
                                // is moved back.
                                if (Boolean.FALSE.equals(res)) {
                                    // El lock ya estaba adquirido por otro proceso. Revertir estado de PROCESSING
                                    // a SCHEDULED.
                                    log.warn("⚠️ [SERVICE] execute() no adquirió el lock para campaña {}. Revirtiendo a SCHEDULED.",
                                            c.getId());
                                    return (Boolean.TRUE.equals(useInstantQuota) ? undoInstantQuota(c) : Mono.<Void>empty())
                                            .then(repository.findById(c.getId()))
                                            .flatMap(updatedCampaign -> {
                                                updatedCampaign.setStatus("SCHEDULED");
                                                updatedCampaign.setScheduled(true);
                                                updatedCampaign.setUpdatedAt(LocalDateTime.now());
                                                return repository.save(updatedCampaign);
                                            })
                                            .then(Mono.error(new CustomException(
                                                    "CAMPAIGN_ALREADY_EXECUTING",
                                                    "La campaña ya está siendo ejecutada por otro proceso. Intenta nuevamente en unos segundos.",
                                                    HttpStatus.CONFLICT,
                                                    Map.of("campaignId", c.getId()))));
                                }

                                // After an instant-quota run the campaign was saved with
                                // scheduled=false. This turns it back to true once execute
                                // succeeds.
                                if (Boolean.TRUE.equals(useInstantQuota)) {
                                    return repository.findById(c.getId())
                                            .flatMap(updatedCampaign -> {
                                                updatedCampaign.setScheduled(true);
                                                updatedCampaign.setUpdatedAt(LocalDateTime.now());
                                                return repository.save(updatedCampaign);
                                            })
                                            .then();
                                }
                                return Mono.empty();
                            });
                })
                .then();
    }

    @Override
    public Mono<CampaignResponseDto> findByIdDto(Long id, String phoneNumber) {
        return findById(id, phoneNumber).map(mapper::toDto)
                .flatMap(this::enrichCampaignResponseDto);
    }

    @Override
    public Mono<Campaign> findById(Long id, String phoneNumber) {
        // Only active campaigns are visible. Ownership is checked through the campaign's template
        // and that template's business phone, which must exactly match phoneNumber or the call
        // fails with 403. Every public operation that takes a phoneNumber goes through this check.
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(
                        new CustomException("Campaña no encontrada con ID: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(campaign -> {
                    return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "Plantilla de la campaña no encontrada (ID: " + campaign.getTemplateCatalogId()
                                            + ")",
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(
                                    template -> businessPhoneService
                                            .findById(template.getBusinessPhoneId())
                                            .switchIfEmpty(Mono.error(new CustomException(
                                                    "Teléfono de la campaña no encontrado (ID: "
                                                            + template.getBusinessPhoneId() + ")",
                                                    HttpStatus.NOT_FOUND)))
                                            .flatMap(phoneEntity -> {
                                                // Throws if the stored phone number is null.
                                                // Matching is exact, with no normalisation.
                                                if (!phoneEntity.getPhoneNumber().equals(phoneNumber)) {
                                                    return Mono.error(new CustomException(
                                                            "La campaña no pertenece al teléfono especificado",
                                                            HttpStatus.FORBIDDEN));
                                                }
                                                return Mono.just(campaign);
                                            }));
                });
    }

    @Override
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String phoneNumber, Integer page, Integer size) {
        return findAllPaged(phoneNumber, page, size, null);
    }

    @Override
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String phoneNumber, Integer page, Integer size,
            Boolean isScheduled) {
        return findAllPaged(phoneNumber, page, size, isScheduled, null);
    }

    @Override
    public Mono<PagedResponse<CampaignResponseDto>> findAllPaged(String phoneNumber, Integer page, Integer size,
            Boolean isScheduled,
            String templateName) {
        // A page or size missing or below 1 falls back to page 1 and size 20. Example: page 3,
        // size 20 gives offset 40, from 41 and to min(60, total).
        int finalPage = (page != null && page >= 1) ? page : 1;
        int finalSize = (size != null && size >= 1) ? size : 20;
        // Cast to long before multiplying so large page numbers cannot overflow int.
        long offset = (long) (finalPage - 1) * finalSize;

        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono activo: " + phoneNumber,
                        HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    // Si se solicitan schedules Y hay filtro de templateName → versión filtrada
                    boolean useFilter = Boolean.TRUE.equals(isScheduled)
                            && templateName != null
                            && !templateName.isBlank();

                    Mono<Long> countMono;
                    Flux<Campaign> campaignsFlux;

                    if (useFilter) {
                        countMono = repository.countByBusinessPhoneIdScheduledFiltered(phone.getId(), templateName);
                        campaignsFlux = repository.findByBusinessPhoneIdScheduledPagedFiltered(
                                phone.getId(), templateName, finalSize, offset);
                    } else if (Boolean.TRUE.equals(isScheduled)) {
                        countMono = repository.countByBusinessPhoneIdScheduled(phone.getId());
                        campaignsFlux = repository.findByBusinessPhoneIdScheduledPaged(
                                phone.getId(), finalSize, offset);
                    } else {
                        countMono = repository.countByBusinessPhoneId(phone.getId());
                        campaignsFlux = repository.findByBusinessPhoneIdPaged(phone.getId(), finalSize, offset);
                    }

                    return Mono.zip(
                            countMono,
                            campaignsFlux.collectList())
                            .flatMap(tuple -> {
                                long totalCount = tuple.getT1();
                                List<Campaign> campaigns = tuple.getT2();
                                return Flux.fromIterable(campaigns)
                                        .map(mapper::toDto)
                                        .flatMapSequential(this::enrichCampaignResponseDto)
                                        .collectList()
                                        .map(content -> {
                                            // Example: 45 rows at size 20 gives 3 pages. With 0
                                            // rows totalPages is 0, from is 0 and there is no next
                                            // page.
                                            int totalPages = (int) Math.ceil((double) totalCount / finalSize);

                                            PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata
                                                    .builder()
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
                });
    }

    @Override
    public Mono<PagedResponse<TemplateCatalogResponseDto>> getTemplates(String phoneNumber, String name,
            String category, String headerType, String status, Integer page, Integer size) {
        // Any non-null filter, even an empty string, switches to the filtered query. With no
        // filters only APPROVED templates are listed.
        boolean hasFilters = name != null || category != null || headerType != null || status != null;

        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el teléfono activo: " + phoneNumber,
                        HttpStatus.NOT_FOUND)))
                .flatMap(phone -> {
                    if (hasFilters) {
                        return templateCatalogService.findAllFiltered(phone.getId(), name, category, headerType, status,
                                page, size);
                    }
                    return templateCatalogService.findAll(phone.getId(), "APPROVED", page, size);
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error al obtener plantillas para {}: {}", phoneNumber,
                        e.getMessage()));
    }

    @Override
    public Mono<PagedResponse<CampaignDetailResponseDto>> getCampaignDetails(Long campaignId, String phoneNumber,
            Integer page, Integer size) {
        return findById(campaignId, phoneNumber)
                .flatMap(c -> {
                    int finalPage = (page != null && page >= 1) ? page : 1;
                    int finalSize = (size != null && size >= 1) ? size : 20;
                    long offset = (long) (finalPage - 1) * finalSize;

                    Mono<Long> totalCountMono = campaignDetailService.countByCampaignId(campaignId);
                    Flux<CampaignDetail> contentFlux = campaignDetailService.findByCampaignIdPaged(campaignId,
                            finalSize, offset);

                    return Mono.zip(totalCountMono, contentFlux.map(mapper::toDto).collectList())
                            .map(tuple -> {
                                long totalCount = tuple.getT1();
                                List<CampaignDetailResponseDto> content = tuple.getT2();
                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);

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
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error al obtener detalles de campaña {}: {}", campaignId,
                        e.getMessage()));
    }

    @Override
    public Mono<Void> incrementSentCount(Long campaignId) {
        // The metadata counter and the column counter are updated in parallel and separately. If
        // one fails the other may still be applied, so the two can drift apart.
        return Mono.when(
                repository.incrementMetadata(campaignId, "SENT"),
                repository.incrementSentCount(campaignId))
                .doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar envíos de campaña {}: {}", campaignId,
                        e.getMessage()));
    }

    @Override
    public Mono<Void> incrementDeliveredCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "DELIVERED"),
                repository.incrementDeliveredCount(campaignId))
                .doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar entregas de campaña {}: {}", campaignId,
                        e.getMessage()));
    }

    @Override
    public Mono<Void> incrementReadCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "READ"),
                repository.incrementReadCount(campaignId))
                .doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar lecturas de campaña {}: {}", campaignId,
                        e.getMessage()));
    }

    @Override
    public Mono<Void> incrementRespondedCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "RESPONDED"),
                repository.incrementRespondedCount(campaignId))
                .doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar respuestas de campaña {}: {}",
                        campaignId, e.getMessage()));
    }

    @Override
    public Mono<Void> incrementFailedCount(Long campaignId) {
        return Mono.when(
                repository.incrementMetadata(campaignId, "FAILED"),
                repository.incrementFailedCount(campaignId))
                .doOnError(e -> log.error("📈 [ERROR-STATS] Error al incrementar fallos de campaña {}: {}", campaignId,
                        e.getMessage()));
    }

    @Override
    public Mono<TemplateCatalogResponseDto> updateTemplateConfig(Long id, TemplateConfigDto config, String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando configuración de la plantilla: {} (Phone: {})", id, phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber,
                        HttpStatus.NOT_FOUND)))
                .flatMap(phone -> templateCatalogRepository.findById(id)
                        .switchIfEmpty(Mono.error(
                                new CustomException("Plantilla no encontrada: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(template -> {
                            // The template must belong to the caller's phone, or the call fails
                            // with 403, so that one number cannot change another number's template
                            // config.
                            if (!phone.getId().equals(template.getBusinessPhoneId())) {
                                return Mono.error(new CustomException(
                                        "La plantilla no pertenece al número indicado", HttpStatus.FORBIDDEN));
                            }
                            return templateCatalogService.updateTemplateConfig(id, config);
                        }))
                .doOnError(e -> log.error("❌ [SERVICE] Error actualizando config local de plantilla {}: {}", id,
                        e.getMessage()));
    }

    @Override
    public Mono<Void> delete(Long id, String phoneNumber) {
        // Verificar existencia y permisos
        return findById(id, phoneNumber)
                .flatMap(campaign -> {
                    // Soft delete: the row is kept with status DELETED, which findByIdActive then
                    // excludes. An audit entry is written only if the agent is found.
                    campaign.setStatus("DELETED");
                    campaign.setUpdatedAt(LocalDateTime.now());
                    return repository.save(campaign)
                            .flatMap(saved -> agentService.findById(saved.getAgentId())
                                    .flatMap(agent -> {
                                        String userName = agent.getPreferredUsername() != null
                                                ? agent.getPreferredUsername()
                                                : agent.getEmail();
                                        return auditService.log(userName, "DELETE_CAMPAIGN", id.toString(), "SUCCESS",
                                                "Campaña eliminada");
                                    }));
                })
                .doOnSuccess(v -> log.info("✅ Campaña eliminada lógicamente ID: {} para el teléfono: {}", id,
                        phoneNumber))
                .doOnError(e -> log.error("❌ [SERVICE] Error al eliminar campaña {}: {}", id, e.getMessage()))
                .then();
    }

    @Override
    public Mono<CampaignResponseDto> updateSchedule(Long campaignId, CampaignScheduleDto dto, String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando programación de campaña ID: {} para el teléfono: {}", campaignId,
                phoneNumber);
        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> scheduleRepository.findByCampaignIdActive(campaignId).next()
                        .switchIfEmpty(Mono.error(new CustomException(
                                "No se encontró una programación activa para la campaña: " + campaignId,
                                HttpStatus.NOT_FOUND)))
                        .flatMap(schedule -> {
                            // Only non-null fields are applied. Recurrence type and interval are
                            // left as they were.
                            if (dto.getScheduledAt() != null) {
                                schedule.setScheduledAt(dto.getScheduledAt());
                            }
                            if (dto.getEndDate() != null) {
                                schedule.setEndDate(dto.getEndDate());
                            }
                            schedule.setUpdatedAt(LocalDateTime.now());

                            return scheduleRepository.save(schedule)
                                    .flatMap(savedSchedule -> {
                                        campaign.setSchedule(savedSchedule);
                                        return Mono.just(mapper.toDto(campaign)).flatMap(this::enrichCampaignResponseDto);
                                    });
                        }));
    }

    @Override
    public Mono<CampaignResponseDto> updateProgrammedIndividual(Long campaignId, UpdateProgrammedIndividualDto dto,
            String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando campaña individual programada ID: {} para el teléfono: {}", campaignId,
                phoneNumber);

        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> {
                    // Validar estados editables
                    if (!"SCHEDULED".equals(campaign.getStatus()) && !"FAILED".equals(campaign.getStatus())
                            && !"CANCELLED_LIMIT".equals(campaign.getStatus())
                            && !"CANCELLED".equals(campaign.getStatus())) {
                        return Mono.error(new CustomException(
                                "La campaña ya fue ejecutada y no puede editarse",
                                HttpStatus.CONFLICT));
                    }

                    Mono<CampaignSchedule> updateScheduleMono = scheduleRepository.findByCampaignId(campaignId)
                            .next()
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "No se encontró una programación para la campaña: " + campaignId,
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(schedule -> {
                                // Actualizar fecha/hora
                                if (dto.getScheduledAt() != null) {
                                    schedule.setScheduledAt(dto.getScheduledAt());
                                }
                                // Asegurar que es SIMPLE (no recurrente)
                                schedule.setRecurrenceType("NONE");
                                schedule.setRecurrenceInterval(null);
                                schedule.setStartDate(
                                        dto.getScheduledAt() != null ? dto.getScheduledAt() : schedule.getScheduledAt());
                                schedule.setEndDate(null);
                                schedule.setUpdatedAt(LocalDateTime.now());

                                return scheduleRepository.save(schedule);
                            });

                    // Actualizar campaña
                    if (dto.getChannelId() != null) {
                        campaign.setChannelId(dto.getChannelId());
                    }
                    // The campaign-level template is rebuilt from the variables alone, while the
                    // detail below also merges in the catalog components.
                    if (dto.getVariables() != null) {
                        // Actualizar la plantilla a nivel de campaña
                        campaign.setMessageTemplate(
                                com.lanvedor.campaign.utils.TemplateUtils
                                        .buildComponentsFromVariables(dto.getVariables()));
                    }
                    campaign.setUpdatedAt(LocalDateTime.now());

                    // Actualizar detalle de la campaña
                    Mono<CampaignDetail> updateDetailMono = templateCatalogRepository
                            .findById(campaign.getTemplateCatalogId())
                            .switchIfEmpty(Mono.error(
                                    new CustomException("No se encontró la plantilla de la campaña",
                                            HttpStatus.NOT_FOUND)))
                            .flatMap(catalog -> {
                                // An individual campaign is assumed to have one detail row, and
                                // only the first one is updated.
                                return campaignDetailService.findByCampaignId(campaignId)
                                        .next()
                                        .switchIfEmpty(Mono.error(new CustomException(
                                                "No se encontró el detalle de la campaña: " + campaignId,
                                                HttpStatus.NOT_FOUND)))
                                        .flatMap(detail -> {
                                            if (dto.getPhone() != null && !dto.getPhone().isBlank()) {
                                                detail.setRecipientPhone(dto.getPhone());
                                            }
                                            if (dto.getVariables() != null) {
                                                detail.setMessageContent(
                                                        com.lanvedor.campaign.utils.TemplateUtils
                                                                .buildComponentsFromVariables(dto.getVariables(),
                                                                        catalog.getComponents()));
                                            }
                                            detail.setUpdatedAt(LocalDateTime.now());
                                            return clientService.ensureClientExistsWithVariables(
                                                    catalog.getBusinessPhoneId(), dto.getPhone(), dto.getVariables())
                                                    .doOnNext(client -> detail.setClientId(client.getId()))
                                                    .then(Mono.defer(() -> campaignDetailService.save(detail)));
                                        });
                            });

                    // Both the schedule and detail saves must succeed before the campaign is
                    // saved. Either one can commit even if the other fails, with no rollback.
                    return updateScheduleMono.zipWith(updateDetailMono)
                            .flatMap(tuple -> {
                                campaign.setSchedule(tuple.getT1());
                                return repository.save(campaign)
                                        .then(Mono.just(mapper.toDto(campaign)).flatMap(this::enrichCampaignResponseDto));
                            });
                });
    }

    @Override
    public Mono<CampaignResponseDto> updateProgrammedIndividualRecurrent(Long campaignId,
            UpdateProgrammedIndividualRecurrentDto dto,
            String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando campaña individual recurrente ID: {} para el teléfono: {}", campaignId,
                phoneNumber);

        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> {
                    // Validar estados editables
                    if (!"SCHEDULED".equals(campaign.getStatus()) && !"FAILED".equals(campaign.getStatus())
                            && !"CANCELLED_LIMIT".equals(campaign.getStatus())
                            && !"CANCELLED".equals(campaign.getStatus())) {
                        return Mono.error(new CustomException(
                                "La campaña ya fue ejecutada y no puede editarse",
                                HttpStatus.CONFLICT));
                    }

                    // A campaign with no seriesId is treated as the head of its own series.
                    Long seriesId = campaign.getSeriesId() != null ? campaign.getSeriesId() : campaign.getId();
                    return repository.findBySeriesId(seriesId)
                            .filter(c -> !c.getId().equals(campaignId))
                            .count()
                            .flatMap(otherOccurrencesCount -> {
                                // The series counts as started once this campaign is a child
                                // occurrence or other occurrences exist. From then on the start
                                // date, recurrence type and interval are frozen, and only the end
                                // date, channel, phone and variables can change.
                                boolean alreadyStarted = campaign.getParentId() != null || otherOccurrencesCount > 0;

                                Mono<CampaignSchedule> updateScheduleMono = scheduleRepository
                                        .findByCampaignId(campaignId)
                                        .next()
                                        .switchIfEmpty(Mono.error(new CustomException(
                                                "No se encontró una programación para la campaña: " + campaignId,
                                                HttpStatus.NOT_FOUND)))
                                        .flatMap(schedule -> {
                                            // Si ya comenzó, bloquear cambios en campos críticos de la serie
                                            if (alreadyStarted) {
                                                // Throws if the stored start date is null and a new
                                                // one is sent.
                                                if (dto.getStartDate() != null
                                                        && !dto.getStartDate().isEqual(schedule.getStartDate())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar la fecha de inicio porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                                if (dto.getRecurrenceType() != null
                                                        && !dto.getRecurrenceType()
                                                                .equals(schedule.getRecurrenceType())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar el tipo de recurrencia porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                                if (dto.getRecurrenceInterval() != null
                                                        && !dto.getRecurrenceInterval()
                                                                .equals(schedule.getRecurrenceInterval())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar el intervalo de recurrencia porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                            }

                                            // Actualizar programación recurrente
                                            if (dto.getStartDate() != null) {
                                                schedule.setStartDate(dto.getStartDate());
                                            }
                                            if (dto.getEndDate() != null) {
                                                schedule.setEndDate(dto.getEndDate());
                                            }
                                            if (dto.getRecurrenceType() != null) {
                                                schedule.setRecurrenceType(dto.getRecurrenceType());
                                            }
                                            if (dto.getRecurrenceInterval() != null) {
                                                schedule.setRecurrenceInterval(dto.getRecurrenceInterval());
                                            }
                                            // The schedule keeps its next run; a new start date of a
                                            // series that has not begun is its next run.
                                            if (!alreadyStarted && dto.getStartDate() != null) {
                                                schedule.setScheduledAt(dto.getStartDate());
                                            }
                                            schedule.setUpdatedAt(LocalDateTime.now());

                                            return scheduleRepository.save(schedule);
                                        });

                                // Actualizar campaña
                                if (dto.getChannelId() != null) {
                                    campaign.setChannelId(dto.getChannelId());
                                }
                                if (dto.getVariables() != null) {
                                    campaign.setMessageTemplate(
                                            com.lanvedor.campaign.utils.TemplateUtils
                                                    .buildComponentsFromVariables(dto.getVariables()));
                                }
                                campaign.setUpdatedAt(LocalDateTime.now());

                                // Actualizar detalle de la campaña
                                Mono<CampaignDetail> updateDetailMono = templateCatalogRepository
                                        .findById(campaign.getTemplateCatalogId())
                                        .switchIfEmpty(Mono.error(
                                                new CustomException("No se encontró la plantilla de la campaña",
                                                        HttpStatus.NOT_FOUND)))
                                        .flatMap(catalog -> {
                                            return campaignDetailService.findByCampaignId(campaignId)
                                                    .next()
                                                    .switchIfEmpty(Mono.error(new CustomException(
                                                            "No se encontró el detalle de la campaña: " + campaignId,
                                                            HttpStatus.NOT_FOUND)))
                                                    .flatMap(detail -> {
                                                        if (dto.getPhone() != null && !dto.getPhone().isBlank()) {
                                                            detail.setRecipientPhone(dto.getPhone());
                                                        }
                                                        if (dto.getVariables() != null) {
                                                            detail.setMessageContent(
                                                                    com.lanvedor.campaign.utils.TemplateUtils
                                                                            .buildComponentsFromVariables(
                                                                                    dto.getVariables(),
                                                                                    catalog.getComponents()));
                                                        }
                                                        detail.setUpdatedAt(LocalDateTime.now());
                                                        return clientService.ensureClientExistsWithVariables(
                                                                catalog.getBusinessPhoneId(), dto.getPhone(),
                                                                dto.getVariables())
                                                                .doOnNext(client -> detail.setClientId(client.getId()))
                                                                .then(Mono.defer(() -> campaignDetailService.save(detail)));
                                                    });
                                        });

                                return updateScheduleMono.zipWith(updateDetailMono)
                                        .flatMap(tuple -> {
                                            campaign.setSchedule(tuple.getT1());
                                            return repository.save(campaign)
                                                    .then(Mono.just(mapper.toDto(campaign))
                                                            .flatMap(this::enrichCampaignResponseDto));
                                        });
                            });
                });
    }

    @Override
    public Mono<CampaignResponseDto> updateProgrammedBulk(Long campaignId, UpdateProgrammedBulkDto dto,
            String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando campaña masiva programada ID: {} para el teléfono: {}", campaignId,
                phoneNumber);

        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> {
                    // Validar estados editables
                    if (!"SCHEDULED".equals(campaign.getStatus()) && !"FAILED".equals(campaign.getStatus())
                            && !"CANCELLED_LIMIT".equals(campaign.getStatus())
                            && !"CANCELLED".equals(campaign.getStatus())) {
                        return Mono.error(new CustomException(
                                "La campaña ya fue ejecutada y no puede editarse",
                                HttpStatus.CONFLICT));
                    }

                    Mono<CampaignSchedule> updateScheduleMono = scheduleRepository.findByCampaignId(campaignId)
                            .next()
                            .switchIfEmpty(Mono.error(new CustomException(
                                    "No se encontró una programación para la campaña: " + campaignId,
                                    HttpStatus.NOT_FOUND)))
                            .flatMap(schedule -> {
                                if (dto.getScheduledAt() != null) {
                                    schedule.setScheduledAt(dto.getScheduledAt());
                                }
                                // Forzar NONE (programación simple)
                                schedule.setRecurrenceType("NONE");
                                schedule.setRecurrenceInterval(null);
                                schedule
                                        .setStartDate(dto.getScheduledAt() != null ? dto.getScheduledAt()
                                                : schedule.getScheduledAt());
                                schedule.setEndDate(null);
                                schedule.setUpdatedAt(LocalDateTime.now());

                                return scheduleRepository.save(schedule);
                            });

                    if (dto.getChannelId() != null) {
                        campaign.setChannelId(dto.getChannelId());
                    }
                    campaign.setUpdatedAt(LocalDateTime.now());

                    // Recipients are replaced only when a non-empty list is sent. A null or empty
                    // list keeps the existing details.
                    Mono<Void> replaceRecipientsMono = Mono.empty();
                    if (dto.getRecipients() != null && !dto.getRecipients().isEmpty()) {
                        // Only PENDING details are deleted, so details that were already sent or
                        // failed stay. totalMessages is still set to the new list size, so it can
                        // differ from the number of detail rows.
                        replaceRecipientsMono = campaignDetailService
                                .deleteAllPendingByCampaignId(campaignId)
                                .then(templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                        .switchIfEmpty(Mono.error(new CustomException(
                                                "No se encontró el template de la campaña: " + campaignId,
                                                HttpStatus.NOT_FOUND)))
                                        .flatMap(catalog -> Flux.fromIterable(dto.getRecipients())
                                                .flatMap(recipient -> clientService.ensureClientExistsWithVariables(
                                                        catalog.getBusinessPhoneId(),
                                                        recipient.getPhone(),
                                                        recipient.getVariables())
                                                        .flatMap(client -> {
                                                            CampaignDetail detail = CampaignDetail.builder()
                                                                    .campaignId(campaignId)
                                                                    .clientId(client.getId())
                                                                    .recipientPhone(recipient.getPhone())
                                                                    .messageStatus("PENDING")
                                                                    .messageContent(com.lanvedor.campaign.utils.TemplateUtils
                                                                            .buildComponentsFromVariables(
                                                                                    recipient.getVariables(),
                                                                                    catalog.getComponents()))
                                                                    .build();
                                                            return campaignDetailService.save(detail);
                                                        }),
                                                        10)
                                                .then(Mono.defer(() -> {
                                                    // Deferred so the size is read and saved only after
                                                    // every detail has been written.
                                                    campaign.setTotalMessages(dto.getRecipients().size());
                                                    campaign.setUpdatedAt(LocalDateTime.now());
                                                    return repository.save(campaign).then();
                                                }))));
                    }

                    // thenReturn(true) gives zipWith a value even when the recipient step is
                    // empty, so the zip still emits and the campaign is saved.
                    return updateScheduleMono.zipWith(replaceRecipientsMono.thenReturn(true))
                            .flatMap(tuple -> {
                                campaign.setSchedule(tuple.getT1());
                                return repository.save(campaign)
                                        .flatMap(savedCampaign -> Mono.just(mapper.toDto(savedCampaign))
                                                .flatMap(this::enrichCampaignResponseDto));
                            });
                });
    }

    @Override
    public Mono<CampaignResponseDto> updateProgrammedBulkRecurrent(Long campaignId,
            UpdateProgrammedBulkRecurrentDto dto,
            String phoneNumber) {
        log.info("🚀 [SERVICE] Actualizando campaña masiva recurrente ID: {} para el teléfono: {}", campaignId,
                phoneNumber);

        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> {
                    // Validar estados editables
                    if (!"SCHEDULED".equals(campaign.getStatus()) && !"FAILED".equals(campaign.getStatus())
                            && !"CANCELLED_LIMIT".equals(campaign.getStatus())
                            && !"CANCELLED".equals(campaign.getStatus())) {
                        return Mono.error(new CustomException(
                                "La campaña ya fue ejecutada y no puede editarse",
                                HttpStatus.CONFLICT));
                    }

                    Long seriesId = campaign.getSeriesId() != null ? campaign.getSeriesId() : campaign.getId();
                    return repository.findBySeriesId(seriesId)
                            .filter(c -> !c.getId().equals(campaignId))
                            .count()
                            .flatMap(otherOccurrencesCount -> {
                                boolean alreadyStarted = campaign.getParentId() != null || otherOccurrencesCount > 0;

                                Mono<CampaignSchedule> updateScheduleMono = scheduleRepository
                                        .findByCampaignId(campaignId)
                                        .next()
                                        .switchIfEmpty(Mono.error(new CustomException(
                                                "No se encontró una programación para la campaña: " + campaignId,
                                                HttpStatus.NOT_FOUND)))
                                        .flatMap(schedule -> {
                                            if (alreadyStarted) {
                                                if (dto.getStartDate() != null
                                                        && !dto.getStartDate().isEqual(schedule.getStartDate())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar la fecha de inicio porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                                if (dto.getRecurrenceType() != null
                                                        && !dto.getRecurrenceType()
                                                                .equals(schedule.getRecurrenceType())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar el tipo de recurrencia porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                                if (dto.getRecurrenceInterval() != null
                                                        && !dto.getRecurrenceInterval()
                                                                .equals(schedule.getRecurrenceInterval())) {
                                                    return Mono.error(new CustomException(
                                                            "No se puede modificar el intervalo de recurrencia porque la serie ya ha comenzado a ejecutarse",
                                                            HttpStatus.BAD_REQUEST));
                                                }
                                            }

                                            if (dto.getStartDate() != null) {
                                                schedule.setStartDate(dto.getStartDate());
                                            }
                                            if (dto.getEndDate() != null) {
                                                schedule.setEndDate(dto.getEndDate());
                                            }
                                            if (dto.getRecurrenceType() != null) {
                                                schedule.setRecurrenceType(dto.getRecurrenceType());
                                            }
                                            if (dto.getRecurrenceInterval() != null) {
                                                schedule.setRecurrenceInterval(dto.getRecurrenceInterval());
                                            }
                                            if (!alreadyStarted && dto.getStartDate() != null) {
                                                schedule.setScheduledAt(dto.getStartDate());
                                            }
                                            schedule.setUpdatedAt(LocalDateTime.now());
                                            return scheduleRepository.save(schedule);
                                        });

                                if (dto.getChannelId() != null) {
                                    campaign.setChannelId(dto.getChannelId());
                                }
                                campaign.setUpdatedAt(LocalDateTime.now());

                                // Same recipient replacement as the bulk one-off edit: only
                                // PENDING rows are removed, there is a concurrency of 10, and the
                                // total is set to the size of the new list.
                                Mono<Void> replaceRecipientsMono = Mono.empty();
                                if (dto.getRecipients() != null && !dto.getRecipients().isEmpty()) {
                                    replaceRecipientsMono = campaignDetailService
                                            .deleteAllPendingByCampaignId(campaignId)
                                            .then(templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                                    .switchIfEmpty(Mono.error(new CustomException(
                                                            "No se encontró el template de la campaña: " + campaignId,
                                                            HttpStatus.NOT_FOUND)))
                                                    .flatMap(catalog -> Flux.fromIterable(dto.getRecipients())
                                                            .flatMap(recipient -> clientService
                                                                    .ensureClientExistsWithVariables(
                                                                            catalog.getBusinessPhoneId(),
                                                                            recipient.getPhone(),
                                                                            recipient.getVariables())
                                                                    .flatMap(client -> {
                                                                        CampaignDetail detail = CampaignDetail.builder()
                                                                                .campaignId(campaignId)
                                                                                .clientId(client.getId())
                                                                                .recipientPhone(recipient.getPhone())
                                                                                .messageStatus("PENDING")
                                                                                .messageContent(
                                                                                        com.lanvedor.campaign.utils.TemplateUtils
                                                                                                .buildComponentsFromVariables(
                                                                                                        recipient
                                                                                                                .getVariables(),
                                                                                                        catalog.getComponents()))
                                                                                .build();
                                                                        return campaignDetailService.save(detail);
                                                                    }),
                                                                    10)
                                                            .then(Mono.defer(() -> {
                                                                campaign.setTotalMessages(dto.getRecipients().size());
                                                                campaign.setUpdatedAt(LocalDateTime.now());
                                                                return repository.save(campaign).then();
                                                            }))));
                                }

                                return updateScheduleMono.zipWith(replaceRecipientsMono.thenReturn(true))
                                        .flatMap(tuple -> {
                                            campaign.setSchedule(tuple.getT1());
                                            return repository.save(campaign)
                                                    .flatMap(savedCampaign -> Mono.just(mapper.toDto(savedCampaign))
                                                            .flatMap(this::enrichCampaignResponseDto));
                                        });
                            });
                });
    }

    @Override
    public Mono<CampaignResponseDto> pauseRecurrentCampaign(Long campaignId, String phoneNumber) {
        log.info("🚀 [SERVICE] Pausando campaña recurrente ID: {}", campaignId);
        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> scheduleRepository.findByCampaignIdActive(campaignId).next()
                        .switchIfEmpty(Mono.error(new CustomException(
                                "No se encontró una programación activa para la campaña: " + campaignId,
                                HttpStatus.NOT_FOUND)))
                        .flatMap(schedule -> {
                            // Only an ACTIVE schedule can be paused. The campaign status is set to
                            // PAUSED too, which also blocks the edit methods until it is resumed.
                            schedule.setStatus("PAUSED");
                            schedule.setUpdatedAt(LocalDateTime.now());
                            // También actualizar el estado de la campaña para consistencia
                            campaign.setStatus("PAUSED");
                            campaign.setUpdatedAt(LocalDateTime.now());

                            return scheduleRepository.save(schedule)
                                    .then(repository.save(campaign))
                                    .flatMap(saved -> restoreQuotaIfScheduledToday(saved, schedule.getScheduledAt())
                                            .thenReturn(saved))
                                    .flatMap(saved -> agentService.findById(saved.getAgentId())
                                            .flatMap(agent -> auditService.log(
                                                    agent.getPreferredUsername() != null
                                                            ? agent.getPreferredUsername()
                                                            : agent.getEmail(),
                                                    "PAUSE_CAMPAIGN_SCHEDULED", campaignId.toString(), "SUCCESS",
                                                    "Campaña recurrente pausada"))
                                            .thenReturn(saved))
                                    .flatMap(saved -> {
                                        saved.setSchedule(schedule);
                                        return Mono.just(mapper.toDto(saved)).flatMap(this::enrichCampaignResponseDto);
                                    });
                        }));
    }

    @Override
    public Mono<CampaignResponseDto> resumeRecurrentCampaign(Long campaignId, String phoneNumber) {
        log.info("🚀 [SERVICE] Reanudando campaña recurrente ID: {}", campaignId);
        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> scheduleRepository.findByCampaignIdPaused(campaignId).next()
                        .switchIfEmpty(Mono.error(new CustomException(
                                "No se encontró una programación pausada para la campaña: " + campaignId,
                                HttpStatus.NOT_FOUND)))
                        .flatMap(schedule -> {
                            // Si está atrasado, buscamos la siguiente ocurrencia futura
                            LocalDateTime next = calculateNextOccurrenceAfterNow(
                                    schedule.getScheduledAt(), schedule.getRecurrenceType(),
                                    schedule.getRecurrenceInterval());
                            schedule.setScheduledAt(next);
                            schedule.setStatus("ACTIVE");
                            schedule.setUpdatedAt(LocalDateTime.now());

                            campaign.setStatus("SCHEDULED");
                            campaign.setUpdatedAt(LocalDateTime.now());

                            return scheduleRepository.save(schedule)
                                    .then(repository.save(campaign))
                                    .flatMap(saved -> reserveQuotaIfResumedToday(saved, next).thenReturn(saved))
                                    .flatMap(saved -> agentService.findById(saved.getAgentId())
                                            .flatMap(agent -> auditService.log(
                                                    agent.getPreferredUsername() != null
                                                            ? agent.getPreferredUsername()
                                                            : agent.getEmail(),
                                                    "RESUME_CAMPAIGN_SCHEDULED", campaignId.toString(), "SUCCESS",
                                                    "Campaña recurrente reanudada. Próxima ejecución: " + next))
                                            .thenReturn(saved))
                                    .flatMap(saved -> {
                                        saved.setSchedule(schedule);
                                        return Mono.just(mapper.toDto(saved)).flatMap(this::enrichCampaignResponseDto);
                                    });
                        }));
    }

    private LocalDateTime calculateNextOccurrenceAfterNow(LocalDateTime scheduledAt, String recurrenceType,
            Integer interval) {
        // A missing recurrence type returns the stored time unchanged, even if it is already in
        // the past.
        if (recurrenceType == null || recurrenceType.isBlank())
            return scheduledAt;
        // A null, zero or negative interval counts as 1 so the loop always advances and cannot
        // spin forever.
        int n = (interval != null && interval > 0) ? interval : 1;
        LocalDateTime next = scheduledAt;
        LocalDateTime now = LocalDateTime.now();

        // Steps forward from the stored time by whole intervals until strictly after now, so a
        // paused series resumes on its original cadence. Example: DAILY with interval 2, stored at
        // 09:00 three days ago, gives 09:00 tomorrow (three days ago plus 2 is yesterday, which is
        // still past, plus 2 more is tomorrow). A null scheduledAt with a non-blank recurrence
        // type throws here.
        while (!next.isAfter(now)) {
            next = switch (recurrenceType.toUpperCase()) {
                case "WEEKLY" -> next.plusWeeks(n);
                case "MONTHLY" -> next.plusMonths(n);
                // Any type other than WEEKLY or MONTHLY, including NONE, is stepped in days.
                default -> next.plusDays(n);
            };
        }
        return next;
    }

    @Override
    public Mono<Void> cancelCampaign(Long campaignId, String phoneNumber) {
        log.info("🚀 [SERVICE] Cancelando campaña programada ID: {} para el teléfono: {}", campaignId, phoneNumber);
        return findById(campaignId, phoneNumber)
                .flatMap(campaign -> scheduleRepository.findByCampaignIdActiveOrPaused(campaignId).collectList()
                        .flatMap(schedules -> {
                            // Both ACTIVE and PAUSED schedules are cancelled, so a paused series
                            // is cancelled as well. A PAUSED schedule was already refunded at pause.
                            List<CampaignSchedule> refundable = new ArrayList<>(schedules);
                            refundable.removeIf(s -> "PAUSED".equals(s.getStatus()));
                            schedules.forEach(schedule -> {
                                schedule.setStatus("CANCELLED");
                                schedule.setUpdatedAt(LocalDateTime.now());
                            });
                            campaign.setStatus("CANCELLED");
                            campaign.setUpdatedAt(LocalDateTime.now());

                            // Only the first schedule dated today triggers a refund, so the quota
                            // is never given back twice. The refund runs only after the schedules
                            // and the campaign have been saved.
                            Mono<Void> restoreQuotaMono = Flux.fromIterable(refundable)
                                    .filter(s -> s.getScheduledAt() != null
                                            && s.getScheduledAt().toLocalDate().equals(LocalDate.now()))
                                    .next()
                                    .flatMap(todaySchedule -> restoreQuotaIfScheduledToday(campaign,
                                            todaySchedule.getScheduledAt()))
                                    .then();

                            return scheduleRepository.saveAll(schedules)
                                    .then(repository.save(campaign))
                                    .flatMap(savedCampaign -> restoreQuotaMono.thenReturn(savedCampaign))
                                    .flatMap(savedCampaign -> agentService.findById(savedCampaign.getAgentId())
                                            .flatMap(agent -> auditService.log(
                                                    agent.getPreferredUsername() != null
                                                            ? agent.getPreferredUsername()
                                                            : agent.getEmail(),
                                                    "CANCEL_CAMPAIGN_SCHEDULED", campaignId.toString(), "SUCCESS",
                                                    "Campaña programada cancelada")));
                        }))
                .then();
    }

    /**
     * Moves back what the instant-quota path of executeCampaign moved for a run that did not start:
     * the agent's instant quota and the phone's instant capacity are given back, and the programmed
     * quota (for a campaign that runs today) and the phone's programmed reservation are booked again.
     */
    private Mono<Void> undoInstantQuota(Campaign campaign) {
        int count = campaign.getTotalMessages() != null ? campaign.getTotalMessages() : 0;
        boolean isBulk = count > 1;
        return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                .flatMap(template -> scheduleRepository.findByCampaignId(campaign.getId()).next()
                        .map(schedule -> schedule.getScheduledAt() != null
                                ? schedule.getScheduledAt().toLocalDate()
                                : LocalDate.now())
                        .defaultIfEmpty(LocalDate.now())
                        .flatMap(targetDate -> agentService.revertAgentSend(campaign.getAgentId(), isBulk, false, count)
                                .then(phoneCapacityService.validateAndReserveInstant(template.getBusinessPhoneId(), -count))
                                .then(targetDate.equals(LocalDate.now())
                                        ? agentService.processAgentSend(campaign.getAgentId(), isBulk, true, count)
                                        : Mono.empty())
                                .then(phoneCapacityService.addProgrammedReservation(template.getBusinessPhoneId(), count, targetDate))))
                .then();
    }

    private Mono<Void> restoreQuotaIfScheduledToday(Campaign campaign, LocalDateTime scheduledAt) {
        if (scheduledAt != null && scheduledAt.toLocalDate().equals(LocalDate.now())) {
            // The refund is sized on details that are still PENDING, not on totalMessages, so only
            // the unsent part is returned. Example: 100 total with 30 already sent gives back 70.
            return campaignDetailService.findByCampaignId(campaign.getId())
                    .filter(d -> "PENDING".equals(d.getMessageStatus()))
                    .count()
                    .defaultIfEmpty(0L)
                    .flatMap(pendingCount -> {
                        // With nothing pending there is nothing to refund, and the quota services
                        // are never called.
                        if (pendingCount <= 0)
                            return Mono.empty();

                        boolean isBulk = (campaign.getTotalMessages() != null && campaign.getTotalMessages() > 1);
                        return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                .flatMap(template -> {
                                    Long phoneId = template.getBusinessPhoneId();
                                    // Revertir la cuota programada del agente
                                    return agentService.revertAgentSend(campaign.getAgentId(), isBulk, true,
                                            pendingCount.intValue())
                                            // Remover reserva programada del teléfono
                                            .then(phoneCapacityService.removeProgrammedReservation(phoneId,
                                                    pendingCount.intValue(), LocalDate.now()));
                                });
                    })
                    .then();
        }
        return Mono.empty();
    }

    private Mono<Void> reserveQuotaIfResumedToday(Campaign campaign, LocalDateTime next) {
        if (next != null && next.toLocalDate().equals(LocalDate.now())) {
            // A null total counts as 1 here, whereas execute counts it as 0. Unlike the restore
            // path, the full total is reserved, not just the pending count.
            int count = campaign.getTotalMessages() != null ? campaign.getTotalMessages() : 1;
            boolean isBulk = count > 1;

            return templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                    .flatMap(template -> {
                        Long phoneId = template.getBusinessPhoneId();
                        // Re-reservar agent quota
                        return agentService.processAgentSend(campaign.getAgentId(), isBulk, true, count)
                                // Re-reservar reserva programada del teléfono
                                .then(phoneCapacityService.addProgrammedReservation(phoneId, count, LocalDate.now()));
                    })
                    .then();
        }
        return Mono.empty();
    }

    private Mono<CampaignResponseDto> enrichCampaignResponseDto(CampaignResponseDto dto) {
        // Every lookup swallows its errors and falls back to an empty placeholder, so a missing
        // agent, template or schedule leaves that part of the response unset instead of failing
        // it.
        Mono<Agent> agentMono = dto.getAgentId() != null
                ? agentService.findById(dto.getAgentId()).onErrorResume(e -> Mono.empty())
                : Mono.empty();

        Mono<TemplateCatalogResponseDto> templateMono = dto.getTemplateCatalogId() != null
                ? templateCatalogService.findByIdResponse(dto.getTemplateCatalogId())
                        .onErrorResume(e -> Mono.empty())
                : Mono.empty();

        Mono<CampaignSchedule> scheduleMono = dto.getId() != null
                ? scheduleRepository.findByCampaignId(dto.getId()).next()
                        .onErrorResume(e -> Mono.empty())
                : Mono.empty();

        // Calcular si ya se inició la serie (si tiene parentId o ya hay "hermanos" en la serie)
        Mono<Long> seriesCountMono = dto.getId() != null
                ? repository.findBySeriesId(dto.getSeriesId() != null ? dto.getSeriesId() : dto.getId())
                        .filter(c -> !c.getId().equals(dto.getId()))
                        .count()
                : Mono.just(0L);

        return Mono.zip(
                agentMono.defaultIfEmpty(new Agent()),
                templateMono.defaultIfEmpty(new TemplateCatalogResponseDto()),
                scheduleMono.defaultIfEmpty(new CampaignSchedule()),
                seriesCountMono.defaultIfEmpty(0L))
                .map(tuple -> {
                    var agent = tuple.getT1();
                    var template = tuple.getT2();
                    var schedule = tuple.getT3();
                    var otherOccurrencesCount = tuple.getT4();

                    if (agent.getId() != null) {
                        dto.setAgent(CampaignResponseDto.AgentDto.builder()
                                .id(agent.getId())
                                .name(agent.getName())
                                .email(agent.getEmail())
                                .build());
                    }
                    if (template.getId() != null) {
                        dto.setMessageTemplate(CampaignResponseDto.TemplateCatalogDto.builder()
                                .id(template.getId())
                                .name(template.getName())
                                .category(template.getCategory())
                                .build());
                    }
                    if (schedule.getId() != null) {
                        // A null or NONE recurrence type is shown as SIMPLE. Any other value is
                        // shown as RECURRENTE.
                        boolean isRecurrente = schedule.getRecurrenceType() != null &&
                                !schedule.getRecurrenceType().equalsIgnoreCase("NONE");

                        dto.setSchedule(com.lanvedor.campaign.dto.ScheduleResponseDto.builder()
                                .ejecutarEn(schedule.getScheduledAt())
                                .tipoProgramacion(isRecurrente ? "RECURRENTE" : "SIMPLE")
                                .recurrenciaType(isRecurrente ? schedule.getRecurrenceType() : null)
                                .recurrenciaIntervalo(schedule.getRecurrenceInterval())
                                .finEn(schedule.getEndDate())
                                .build());
                    }

                    // Marcar si ya ha comenzado
                    boolean alreadyStarted = dto.getParentId() != null || otherOccurrencesCount > 0;
                    dto.setAlreadyStarted(alreadyStarted);

                    return dto;
                });
    }

    @Override
    public Flux<CampaignResponseDto> findBySeriesId(Long seriesId) {
        log.info("🚀 [SERVICE] Buscando ejecuciones de la serie ID: {}", seriesId);
        return repository.findBySeriesId(seriesId)
                .map(mapper::toDto)
                .flatMapSequential(this::enrichCampaignResponseDto);
    }

    public CampaignServiceImpl(final CampaignRepository repository,
            @Lazy final CampaignFactoryService factoryService,
            @Lazy final CampaignExecutionService executionService,
            final BusinessPhoneService businessPhoneService, final CampaignMapper mapper,
            final AuditService auditService, final TemplateCatalogRepository templateCatalogRepository,
            final TemplateCatalogService templateCatalogService, final AgentService agentService,
            final ChannelRepository channelRepository,
            @Lazy final CampaignDetailService campaignDetailService,
            final CampaignScheduleRepository scheduleRepository,
            final TemplateManagementService templateManagementService,
            final ClientService clientService,
            @Lazy final PhoneCapacityService phoneCapacityService,
            final RedissonClient redissonClient) {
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
        this.clientService = clientService;
        this.phoneCapacityService = phoneCapacityService;
        this.redissonClient = redissonClient;
    }
}
