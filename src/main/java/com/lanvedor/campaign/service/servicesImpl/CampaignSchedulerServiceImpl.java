/*
 * Runs due campaign schedules under a cluster-wide Redisson lock and rolls recurring series
 * forward. processScheduledCampaigns takes the lock without waiting, loads the pending schedules,
 * marks each schedule and its active campaign PROCESSING, calls the execution service, and then
 * reloads the campaign. A SENT or PARTIALLY_SENT status completes the schedule; for recurring
 * schedules, createNextOccurrence then saves a cloned SCHEDULED campaign, copies its detail rows
 * and adds an ACTIVE schedule at the next future date. Any other status puts the schedule back to
 * ACTIVE. Errors are caught per schedule: the schedule is reset to ACTIVE and the stream moves on.
 * The lock is released when the schedule stream ends.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * ⏱️ Implementación del Programador de Campañas.
 * Procesa campañas programadas, gestiona su ejecución y maneja la creación
 * de instancias recurrentes (recurrency series).
 */
@Slf4j
@Service
@RequiredArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CampaignSchedulerServiceImpl implements CampaignSchedulerService {

    CampaignRepository repository;
    CampaignScheduleRepository scheduleRepository;
    CampaignDetailRepository detailRepository;
    CampaignExecutionService executionService;
    RedissonClient redissonClient;

    @NonFinal
    @Value("${spring.application.name}")
    String applicationName;

    /**
     * Upper bound on detail rows copied at the same time in cloneDetails.
     */
    private static final int CLONE_CONCURRENCY = 10;

    @Override
    public Flux<Campaign> processScheduledCampaigns() {
        String lockKey = applicationName + ":scheduled-campaigns-lock";
        RLock lock = redissonClient.getLock(lockKey);
        // The same random owner id is passed to tryLockAsync and unlockAsync; reactive steps may
        // run on different threads, so a thread-based owner would not match at release.
        long lockOwnerId = ThreadLocalRandom.current().nextLong();

        // A wait time of 0 makes a held lock return false at once instead of queueing, and the
        // 30-second lease lets Redisson expire the lock on its own after that time. get() blocks
        // on the future, hence the boundedElastic subscription.
        return Mono.fromCallable(() -> lock.tryLockAsync(0, 30, TimeUnit.SECONDS, lockOwnerId).get())
                .subscribeOn(Schedulers.boundedElastic())
                .flatMapMany(acquired -> {
                    // Nothing is processed and nothing has to be released, since doFinally is
                    // attached only on the acquired path.
                    if (!acquired) {
                        log.warn("⚠️ [SCHEDULER] No se pudo adquirir el bloqueo para procesar campañas programadas.");
                        return Flux.empty();
                    }

                    // Schedules are handled concurrently, up to flatMap's default limit; errors
                    // are caught per schedule below, so one failing schedule does not stop the
                    // others.
                    return scheduleRepository.findPendingSchedules()
                            .flatMap(schedule -> {
                                // Marcar agenda como en ejecución
                                schedule.setStatus("PROCESSING");
                                schedule.setUpdatedAt(LocalDateTime.now());

                                // PROCESSING is saved before the campaign lookup. If
                                // findByIdActive finds no active campaign, the chain completes
                                // empty, the schedule stays PROCESSING and nothing is emitted.
                                return scheduleRepository.save(schedule)
                                        .flatMap(savedSchedule -> repository.findByIdActive(savedSchedule.getCampaignId())
                                                .flatMap(campaign -> {
                                                    log.info("⏰ [SCHEDULER] Activando campaña programada {} desde agenda {}",
                                                            campaign.getId(), savedSchedule.getId());

                                                    // The campaign is saved as PROCESSING before execute
                                                    // runs.
                                                    campaign.setStatus("PROCESSING");
                                                    campaign.setUpdatedAt(LocalDateTime.now());

                                                    return repository.save(campaign)
                                                            .flatMap(savedCampaign -> {
                                                                // Read here so contextWrite below can store it under
                                                                // "X-SOURCE" for the execute call and every step
                                                                // chained after it in this flatMap.
                                                                String campaignSource = savedCampaign.getSource();
                                                                return executionService.execute(savedCampaign.getId())
                                                                        .flatMap(executed -> {
                                                                            // false means execute did not run the campaign; the
                                                                            // schedule is neither completed nor reset, and the
                                                                            // campaign is still emitted.
                                                                            if (!executed) {
                                                                                // La campaña ya estaba en ejecución (lock adquirido por otro proceso)
                                                                                // No se toca el schedule: queda en PROCESSING
                                                                                log.info("🔒 [SCHEDULER] Campaña {} no adquirió bloqueo (ya ejecutándose). Dejando schedule {} en PROCESSING.",
                                                                                        savedCampaign.getId(), savedSchedule.getId());
                                                                                return Mono.just(savedCampaign);
                                                                            }

                                                                            // La ejecución terminó: verificar el estado real de la campaña
                                                                            return repository.findById(savedCampaign.getId())
                                                                                    .flatMap(refreshed -> {
                                                                                        // The stored status, not the boolean, decides the
                                                                                        // outcome: SENT and PARTIALLY_SENT count as success,
                                                                                        // while FAILED or any other value returns the
                                                                                        // schedule to ACTIVE for a later run. If the reload
                                                                                        // finds nothing, the schedule stays PROCESSING and
                                                                                        // the campaign is still emitted.
                                                                                        boolean succeeded = "SENT".equals(refreshed.getStatus())
                                                                                                || "PARTIALLY_SENT".equals(refreshed.getStatus());

                                                                                        if (succeeded) {
                                                                                            savedSchedule.setStatus("COMPLETED");
                                                                                        } else {
                                                                                            // FAILED u otro error: devolver al schedule a ACTIVE para que reintente
                                                                                            log.warn("⚠️ [SCHEDULER] Campaña {} terminó con estado '{}'. Schedule {} vuelve a ACTIVE.",
                                                                                                    refreshed.getId(), refreshed.getStatus(), savedSchedule.getId());
                                                                                            savedSchedule.setStatus("ACTIVE");
                                                                                        }
                                                                                        savedSchedule.setUpdatedAt(LocalDateTime.now());

                                                                                        // The schedule status is saved first. Only after
                                                                                        // that save completes are the next campaign, its
                                                                                        // details and its schedule written, and an error
                                                                                        // there is logged and swallowed, so the COMPLETED
                                                                                        // schedule and the emitted campaign are kept.
                                                                                        return scheduleRepository.save(savedSchedule)
                                                                                                .then(succeeded
                                                                                                        ? createNextOccurrence(savedSchedule, refreshed).onErrorResume(e -> {
                                                                                                            log.error("❌ [SCHEDULER] Agenda {} completada, pero falló la siguiente ocurrencia: {}",
                                                                                                                    savedSchedule.getId(), e.getMessage());
                                                                                                            return Mono.empty();
                                                                                                        })
                                                                                                        : Mono.empty());
                                                                                    })
                                                                                    .thenReturn(savedCampaign);
                                                                        })
                                                                        .contextWrite(ctx -> ctx.put("X-SOURCE", campaignSource));
                                                            });
                                                }))
                                        .onErrorResume(e -> {
                                            // Catches errors from the schedule save, the campaign
                                            // lookup and save, the execution and the reload, for
                                            // this schedule only. It resets the in-memory schedule
                                            // to ACTIVE, saves it and drops the schedule from the
                                            // output, so the other schedules keep running; an
                                            // error from this save itself still reaches the outer
                                            // stream.
                                            log.error("❌ [SCHEDULER-ERROR] Error al procesar agenda programada {}: {}",
                                                    schedule.getId(), e.getMessage());
                                            // Revertir agenda a ACTIVE para permitir reintentos
                                            schedule.setStatus("ACTIVE");
                                            schedule.setUpdatedAt(LocalDateTime.now());
                                            return scheduleRepository.save(schedule).then(Mono.empty());
                                        });
                            })
                            .doFinally(signalType -> lock.unlockAsync(lockOwnerId));
                });
    }

    /**
     * Crea la siguiente ocurrencia de una campaña recurrente clonando la configuración original.
     */
    private Mono<Void> createNextOccurrence(CampaignSchedule completedSchedule, Campaign completedCampaign) {
        String recurrenceType = completedSchedule.getRecurrenceType();

        // Compared case-insensitively, so "none" also ends the series here; any other value,
        // including an unknown one, recurs by days in calculateNextFutureDate.
        if (recurrenceType == null || recurrenceType.equalsIgnoreCase("NONE")) {
            return Mono.empty();
        }

        // Steps from the schedule's planned time rather than from when it ran, so the series keeps
        // its time of day.
        LocalDateTime nextAt = calculateNextFutureDate(
                completedSchedule.getScheduledAt(),
                recurrenceType,
                completedSchedule.getRecurrenceInterval()
        );

        // Verificar si la serie debe terminar por endDate
        if (completedSchedule.getEndDate() != null && nextAt.isAfter(completedSchedule.getEndDate())) {
            // A nextAt equal to endDate still creates an occurrence; only a later date ends the
            // series.
            log.info("📅 [SCHEDULER] Serie {} finalizada — siguiente fecha {} supera endDate {}.",
                    completedCampaign.getSeriesId(), nextAt, completedSchedule.getEndDate());
            return Mono.empty();
        }

        // The clone keeps the agent, template, message and response settings and totalMessages,
        // links back through parentId, and takes the completed campaign's own id as seriesId when
        // it had none, so all occurrences share one series id.
        log.info("🔁 [SCHEDULER] Creando siguiente ocurrencia de la serie {} para {}",
                completedCampaign.getSeriesId(), nextAt);

        // Clonar la campaña preservando la serie y el template original
        Campaign nextCampaign = Campaign.builder()
                .agentId(completedCampaign.getAgentId())
                .templateCatalogId(completedCampaign.getTemplateCatalogId())
                .messageTemplate(completedCampaign.getMessageTemplate())
                .messageAnalytics(completedCampaign.getMessageAnalytics())
                .requiresResponse(completedCampaign.getRequiresResponse())
                .storeResponse(completedCampaign.getStoreResponse())
                .responseCondition(completedCampaign.getResponseCondition())
                .isScheduled(true)
                .seriesId(completedCampaign.getSeriesId() != null
                        ? completedCampaign.getSeriesId()
                        : completedCampaign.getId())
                .parentId(completedCampaign.getId())
                .status("SCHEDULED")
                .totalMessages(completedCampaign.getTotalMessages())
                .source(completedCampaign.getSource())
                .build();

        // The order matters: the campaign must be saved to get its id, the details are copied
        // under that id, and the ACTIVE schedule is written last, so it only exists once all
        // detail rows are stored. An error in any step is logged and passed to the caller.
        return repository.save(nextCampaign)
                .flatMap(saved -> cloneDetails(completedCampaign.getId(), saved.getId())
                        .then(createSchedule(saved.getId(), nextAt, completedSchedule)))
                .doOnSuccess(v -> log.info("✅ [SCHEDULER] Siguiente ocurrencia creada para serie {}",
                        completedCampaign.getSeriesId()))
                .doOnError(e -> log.error("❌ [SCHEDULER] Error creando siguiente ocurrencia: {}", e.getMessage()));
    }

    /**
     * Clona los detalles de campaña de una campaña origen a una destino.
     */
    private Mono<Void> cloneDetails(Long sourceCampaignId, Long targetCampaignId) {
        // Every copy starts PENDING whatever status the source row reached, and keeps the client,
        // phone and content; at most CLONE_CONCURRENCY saves run at once. A source with no rows
        // completes with nothing copied.
        return detailRepository.findByCampaignId(sourceCampaignId)
                .flatMap(detail -> {
                    CampaignDetail copy = CampaignDetail.builder()
                            .campaignId(targetCampaignId)
                            .clientId(detail.getClientId())
                            .recipientPhone(detail.getRecipientPhone())
                            .messageStatus("PENDING")
                            .messageContent(detail.getMessageContent())
                            .build();
                    return detailRepository.save(copy);
                }, CLONE_CONCURRENCY)
                .then();
    }

    /**
     * Crea un nuevo registro de programación para la siguiente ocurrencia.
     */
    private Mono<Void> createSchedule(Long campaignId, LocalDateTime scheduledAt, CampaignSchedule source) {
        // Recurrence type, interval, start date and end date carry over unchanged, so every later
        // occurrence applies the same rule and stop date.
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

    /**
     * Calcula la próxima fecha recurrente asegurando que sea un futuro válido.
     */
    private LocalDateTime calculateNextFutureDate(LocalDateTime from, String recurrenceType, Integer interval) {
        // A null, zero or negative interval counts as 1.
        int n = (interval != null && interval > 0) ? interval : 1;
        LocalDateTime next = from;
        LocalDateTime now = LocalDateTime.now();

        // The do-while always adds at least one step and keeps stepping until the date is strictly
        // after now, skipping missed occurrences. Example: WEEKLY, interval 1, from day 0 at 09:00
        // with now on day 16: day 7 and day 14 are not after now, so day 21 at 09:00 is returned.
        do {
            next = switch (recurrenceType.toUpperCase()) {
                case "WEEKLY" -> next.plusWeeks(n);
                // plusMonths clamps to the month's last day, and each further step adds to the
                // clamped value, so a 31st moved through a 30-day month stays on the 30th
                // afterwards.
                case "MONTHLY" -> next.plusMonths(n);
                // DAILY and any unrecognised type step by days.
                default -> next.plusDays(n);
            };
        } while (!next.isAfter(now));

        return next;
    }
}
