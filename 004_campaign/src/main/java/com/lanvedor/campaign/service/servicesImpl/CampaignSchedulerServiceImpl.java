/*
 * Activates due campaign schedules while holding a cluster-wide Redisson lock. Each pending
 * schedule is marked PROCESSING, its active campaign is marked PROCESSING and executed, and the
 * schedule is marked COMPLETED. For recurring schedules, a child campaign with copied details and
 * a new ACTIVE schedule is then created. A failure before completion resets the schedule to
 * ACTIVE; a failure while creating the next occurrence is only logged. The lock is tried without
 * waiting and is released when the returned Flux terminates or is cancelled.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.CampaignSchedule;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.CampaignScheduleRepository;
import com.lanvedor.campaign.service.services.CampaignExecutionService;
import com.lanvedor.campaign.service.services.CampaignSchedulerService;

import java.time.LocalDateTime;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Service
@RequiredArgsConstructor
public class CampaignSchedulerServiceImpl implements CampaignSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(CampaignSchedulerServiceImpl.class);
    private final CampaignRepository repository;
    private final CampaignScheduleRepository scheduleRepository;
    private final CampaignDetailRepository detailRepository;
    private final CampaignExecutionService executionService;
    private final RedissonClient redissonClient;

    /**
     * Procesa campañas que ya deben iniciar. Utiliza un bloqueo distribuido para evitar
     * procesamiento duplicado en entornos con múltiples instancias.
     */
    @Override
    public Flux<Campaign> processScheduledCampaigns() {
        RLock lock = redissonClient.getLock("scheduled-campaigns-lock");
        // The same random owner id goes to tryLockAsync and unlockAsync, so release matches
        // acquisition whichever thread delivers the final signal.
        long lockOwnerId = ThreadLocalRandom.current().nextLong();
        
        // A wait time of 0 returns false at once if another holder has the lock. The 30-second
        // lease lets Redisson free the lock automatically after that time. The blocking get() is
        // moved onto boundedElastic.
        return Mono.fromCallable(() -> lock.tryLockAsync(0, 30, TimeUnit.SECONDS, lockOwnerId).get())
                .subscribeOn(Schedulers.boundedElastic())
                .flatMapMany(acquired -> {
                    // No doFinally is attached on this path, so no unlock is attempted for a lock
                    // that was never acquired.
                    if (!acquired) {
                        log.warn("⚠️ [SCHEDULER] No se pudo adquirir el bloqueo para procesar campañas programadas.");
                        return Flux.empty();
                    }
                    
                    // The doFinally at the end of this pipeline releases the lock on completion,
                    // error or cancellation. Schedules are handled concurrently through flatMap.
                    return scheduleRepository.findPendingSchedules()
                            .flatMap(schedule -> {
                                // Marking and saving PROCESSING before the campaign lookup is what
                                // the error handler below reverts.
                                schedule.setStatus("PROCESSING");
                                schedule.setUpdatedAt(LocalDateTime.now());
                                return scheduleRepository.save(schedule)
                                        .flatMap(savedSchedule -> repository.findByIdActive(savedSchedule.getCampaignId())
                                                .flatMap(campaign -> {
                                                    log.info("⏰ [SCHEDULER] Activando campaña programada {} desde agenda {}",
                                                            campaign.getId(), savedSchedule.getId());
                                                    
                                                    campaign.setStatus("PROCESSING");
                                                    campaign.setUpdatedAt(LocalDateTime.now());
                                                    return repository.save(campaign)
                                                            .flatMap(savedCampaign -> executionService.execute(savedCampaign.getId())
                                                                    .then(Mono.defer(() -> {
                                                                        savedSchedule.setStatus("COMPLETED");
                                                                        savedSchedule.setUpdatedAt(LocalDateTime.now());
                                                                        return scheduleRepository.save(savedSchedule)
                                                                                .then(Mono.defer(() -> createNextOccurrence(savedSchedule, savedCampaign))
                                                                                        .onErrorResume(e -> {
                                                                                            // The error is swallowed so the schedule stays
                                                                                            // COMPLETED and the campaign is still emitted.
                                                                                            log.error("❌ [SCHEDULER] Agenda {} completada, pero falló la siguiente ocurrencia: {}",
                                                                                                    savedSchedule.getId(), e.getMessage());
                                                                                            return Mono.empty();
                                                                                        }));
                                                                    }))
                                                                    .thenReturn(savedCampaign));
                                                }))
                                        .onErrorResume(e -> {
                                            // This handler covers errors from the PROCESSING save,
                                            // the lookup, the campaign save, execution and the
                                            // COMPLETED save. Nothing is emitted for the schedule,
                                            // and the others keep going.
                                            log.error("❌ [SCHEDULER-ERROR] Error al procesar agenda programada {}: {}", 
                                                    schedule.getId(), e.getMessage());
                                            // Rollback para que pueda ser recogida en el siguiente intento
                                            schedule.setStatus("ACTIVE");
                                            schedule.setUpdatedAt(LocalDateTime.now());
                                            // If this reset save fails, its error propagates and
                                            // terminates the whole Flux, which then triggers the
                                            // unlock.
                                            return scheduleRepository.save(schedule).then(Mono.empty());
                                        });
                            })
                            .doFinally(signalType -> lock.unlockAsync(lockOwnerId));
                });
    }

    private Mono<Void> createNextOccurrence(CampaignSchedule completedSchedule, Campaign completedCampaign) {
        String recurrenceType = completedSchedule.getRecurrenceType();
        // A null type or NONE in any case ends the series without a next occurrence.
        if (recurrenceType != null && !recurrenceType.equalsIgnoreCase("NONE")) {
            // The next date is computed from the scheduled time, not from now, so a late run does
            // not shift the series. For example, a WEEKLY schedule with interval 2 at Monday 09:00
            // gives Monday 09:00 two weeks later.
            LocalDateTime nextAt = calculateNextDate(completedSchedule.getScheduledAt(), recurrenceType,
                    completedSchedule.getRecurrenceInterval());

            // Verificar si la siguiente ocurrencia excede la fecha límite de la serie
            if (completedSchedule.getEndDate() != null && nextAt.isAfter(completedSchedule.getEndDate())) {
                log.info("📅 [SCHEDULER] Serie {} finalizada — siguiente fecha {} supera endDate {}.",
                        completedCampaign.getSeriesId(), nextAt, completedSchedule.getEndDate());
                return Mono.empty();
            }

            log.info("🔁 [SCHEDULER] Creando siguiente ocurrencia de la serie {} para {}", 
                    completedCampaign.getSeriesId(), nextAt);

            // Nueva campaña hija
            Campaign nextCampaign = Campaign.builder()
                    .agentId(completedCampaign.getAgentId())
                    .templateCatalogId(completedCampaign.getTemplateCatalogId())
                    .messageTemplate(completedCampaign.getMessageTemplate())
                    .messageAnalytics(completedCampaign.getMessageAnalytics())
                    .requiresResponse(completedCampaign.getRequiresResponse())
                    .storeResponse(completedCampaign.getStoreResponse())
                    .responseCondition(completedCampaign.getResponseCondition())
                    .isScheduled(true)
                    .seriesId(completedCampaign.getSeriesId() != null ? completedCampaign.getSeriesId() : completedCampaign.getId())
                    .parentId(completedCampaign.getId())
                    .status("SCHEDULED")
                    .totalMessages(completedCampaign.getTotalMessages())
                    .build();

            // The child is saved first because its id is needed for the copied details and the new
            // schedule. It takes the series id, or the completed campaign's id when there is none,
            // with parentId pointing at the completed campaign. The schedule is created only after
            // cloning finishes.
            return repository.save(nextCampaign)
                    .flatMap(saved -> cloneDetails(completedCampaign.getId(), saved.getId())
                            .then(createSchedule(saved.getId(), nextAt, completedSchedule)))
                    .doOnSuccess(v -> log.info("✅ [SCHEDULER] Siguiente ocurrencia creada para serie {}", 
                            completedCampaign.getSeriesId()))
                    .doOnError(e -> log.error("❌ [SCHEDULER] Error creando siguiente ocurrencia: {}", e.getMessage()));
        }
        return Mono.empty();
    }

    private Mono<Void> cloneDetails(Long sourceCampaignId, Long targetCampaignId) {
        // Every detail of the source is copied whatever its status. The copies are reset to
        // PENDING and keep the client, phone and content. The saves run concurrently.
        return detailRepository.findByCampaignId(sourceCampaignId)
                .flatMap(detail -> {
                    CampaignDetail clone = CampaignDetail.builder()
                            .campaignId(targetCampaignId)
                            .clientId(detail.getClientId())
                            .recipientPhone(detail.getRecipientPhone())
                            .messageStatus("PENDING")
                            .messageContent(detail.getMessageContent())
                            .build();
                    return detailRepository.save(clone);
                })
                .then();
    }

    // Crear nueva agenda
    private Mono<Void> createSchedule(Long campaignId, LocalDateTime scheduledAt, CampaignSchedule source) {
        // The new schedule keeps the source's recurrence settings and date window, and it starts
        // ACTIVE, the same status the error path restores.
        CampaignSchedule next = CampaignSchedule.builder()
                .campaignId(campaignId)
                .scheduledAt(scheduledAt)
                .recurrenceType(source.getRecurrenceType())
                .recurrenceInterval(source.getRecurrenceInterval())
                .startDate(source.getStartDate())
                .endDate(source.getEndDate())
                .status("ACTIVE")
                .build();
        return scheduleRepository.save(next).then();
    }

    private LocalDateTime calculateNextDate(LocalDateTime from, String recurrenceType, Integer interval) {
        // A null, zero or negative interval becomes 1; for example, interval 0 with DAILY gives
        // the next day.
        int n = (interval != null && interval > 0) ? interval : 1;
        // Upper-casing makes the match case-insensitive, and any type other than WEEKLY or
        // MONTHLY, DAILY included, advances by days. From the 31st of a month, plusMonths(1) lands
        // on the last day of a shorter next month.
        return switch (recurrenceType.toUpperCase()) {
            case "WEEKLY" -> from.plusWeeks(n);
            case "MONTHLY" -> from.plusMonths(n);
            default -> from.plusDays(n);
        };
    }
}
