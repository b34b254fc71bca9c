/*
 * Runs three independent timed jobs. At midnight PhoneCapacityService recalculates every number's
 * daily capacity. Each minute CampaignSchedulerService runs its campaign pass, which is skipped
 * while the previous pass is still active. Every 60 seconds pending ScheduledCampaignModel records
 * are sent through TemplateService and moved through PROCESSING to COMPLETED, ERROR or SKIPPED,
 * and a recurring record gets a saved next instance from handleRecurrence. Each job only
 * subscribes to a reactive chain, so its method returns before the work ends and failures go to
 * logs, not to the scheduling thread.
 */
package com.lanvedor.campaign.scheduler;

import com.lanvedor.campaign.documents.ScheduledCampaignModel;
import com.lanvedor.campaign.service.ScheduledCampaignService;
import com.lanvedor.campaign.service.TemplateService;
import com.lanvedor.campaign.service.services.CampaignSchedulerService;
import com.lanvedor.campaign.service.services.PhoneCapacityService;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Scheduler para ejecución automática de campañas programadas.
 * 
 * Características:
 * - Ejecuta cada 1 minuto
 * - Delega toda la lógica al CampaignSchedulerService
 * - Sin bloqueos - usa Mono/Flux reactivo
 */
@Component
@EnableScheduling
public class CampaignScheduler {
    
    private static final Logger log = LoggerFactory.getLogger(CampaignScheduler.class);
    
    /**
     * Source of the Campaign stream for the per-minute tick; the 60-second job works on a separate
     * model, ScheduledCampaignModel, through scheduledCampaignService.
     */
    private final CampaignSchedulerService schedulerService;
    private final PhoneCapacityService phoneCapacityService;
    private final ScheduledCampaignService scheduledCampaignService;
    private final TemplateService templateService;


    // Evita generar más de un tick si el anterior todavía está corriendo
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Recalcula la capacidad diaria de todos los números.
     * Se ejecuta todos los días a medianoche (00:00 hora servidor).
     */
    @Scheduled(cron = "0 0 0 * * *")
    public void recalculateDailyPhoneCapacity() {
        log.info("🕛 [CAPACITY-SCHEDULER] Recalculando capacidad diaria de todos los números...");
        
        phoneCapacityService.recalculateAllPhones()
                .doOnSuccess(v -> log.info("✅ [CAPACITY-SCHEDULER] Capacidad diaria recalculada."))
                .doOnError(e -> log.error("❌ [CAPACITY-SCHEDULER] Error recalculando capacidad: {}", e.getMessage()))
                .subscribe();
    }

    public CampaignScheduler(final CampaignSchedulerService schedulerService,
            final PhoneCapacityService phoneCapacityService,
            final ScheduledCampaignService scheduledCampaignService,
            final TemplateService templateService) {
        this.schedulerService = schedulerService;
        this.phoneCapacityService = phoneCapacityService;
        this.scheduledCampaignService = scheduledCampaignService;
        this.templateService = templateService;
    }

    @Scheduled(cron = "0 * * * * *")
    public void checkScheduledCampaigns() {
        // compareAndSet works as a non-blocking lock: only the tick that flips running from false
        // to true proceeds, and any tick that fires while it is set logs a warning and returns.
        if (!running.compareAndSet(false, true)) {
            log.warn("⚠️ [SCHEDULER] Tick omitido: la ejecución anterior aún no ha terminado.");
            return;
        }

        // The lock must last as long as the Flux, not this method, because subscribe returns at
        // once; releasing it earlier would let the next minute start a second pass alongside this
        // one.
        schedulerService.processScheduledCampaigns()
            // doFinally libera el lock solo cuando el Flux termina (complete, error o cancel).
            .doFinally(signal -> running.set(false))
            .subscribe(
                campaign -> log.info("🚀 Campaña {} iniciada por scheduler", campaign.getId()),
                error -> { log.error("❌ Error en scheduler de campañas: ", error); running.set(false); }
            );
    }

    /**
     * fixedDelay counts 60000 ms from when this method returns, which is right after subscribe, so
     * a new pass can start while sends from the previous one are still running.
     */
    @Scheduled(fixedDelay = 60000)
    public void processScheduledCampaigns() {
        scheduledCampaignService.findPendingCampaigns(LocalDateTime.now())
                .flatMap(campaign -> {
                    log.info("Processing scheduled campaign id: {}", campaign.getId());

                    // 0. Verificación de seguridad (si tiene más de 1 día de retraso)
                    if (campaign.getScheduledAt() != null 
                            && campaign.getScheduledAt().isBefore(LocalDateTime.now().minusHours(24))) {
                        
                        // Anything scheduled over 24 hours ago is not sent, and a null scheduledAt
                        // never counts as stale. The skip still calls handleRecurrence, which
                        // offsets the old scheduledAt rather than now, so a DAILY campaign three
                        // days late produces a next instance two days late that a later pass skips
                        // in turn.
                        log.info("Campaign {} is stale (>24h old). Skipping send and advancing recurrence.", campaign.getId());
                        
                        campaign.setStatus("SKIPPED");
                        campaign.setErrorMessage("Skipped due to being stale (>24h delay)");
                        campaign.setProcessedAt(LocalDateTime.now());
                        
                        return scheduledCampaignService.save(campaign)
                                .flatMap(this::handleRecurrence);
                    }

                    // 1. Mark as processing
                    campaign.setStatus("PROCESSING");
                    // PROCESSING is saved before sendTemplateBatch runs, so a crash mid-send
                    // leaves the record marked PROCESSING instead of in its prior status.
                    return scheduledCampaignService.save(campaign)
                            .flatMap(processingCampaign -> {
                                // 2. Process the campaign (send messages)
                                return templateService.sendTemplateBatch(processingCampaign.getCampaignData())
                                        .flatMap(headerId -> {
                                            // 3. Mark as completed
                                            processingCampaign.setCampaignHeaderId(headerId);
                                            processingCampaign.setStatus("COMPLETED");
                                            processingCampaign.setProcessedAt(LocalDateTime.now());
                                            return scheduledCampaignService.save(processingCampaign)
                                                    .flatMap(this::handleRecurrence);
                                        })
                                        .onErrorResume(e -> {
                                            // onErrorResume covers the send, the COMPLETED save
                                            // and handleRecurrence, so a failure in any of them
                                            // marks this record ERROR, even a failure saving the
                                            // next instance after messages went out. Once the
                                            // ERROR save succeeds, the Flux continues with other
                                            // campaigns.
                                            log.error("Error processing campaign {}: {}", campaign.getId(), e.getMessage());
                                            // 4. Mark as error
                                            processingCampaign.setStatus("ERROR");
                                            processingCampaign.setErrorMessage(e.getMessage());
                                            processingCampaign.setProcessedAt(LocalDateTime.now());
                                            // handleRecurrence is not called on this path, so a
                                            // recurring campaign that errors gets no next instance
                                            // here.
                                            return scheduledCampaignService.save(processingCampaign);
                                        });
                            });
                })
                .subscribe();
    }

    /**
     * Saves the next ScheduledCampaignModel of a recurring series and emits the given campaign
     * once that save, if any, finishes. A null or NONE type (any case), an unknown type, or
     * INTERVAL without a positive interval saves nothing. The new record copies campaignData, the
     * recurrence fields, seriesId and originalScheduledDay, so later instances repeat the same
     * calculation.
     */
    private Mono<ScheduledCampaignModel> handleRecurrence(ScheduledCampaignModel completedCampaign) {
        if (completedCampaign.getRecurrenceType() != null && !"NONE".equalsIgnoreCase(completedCampaign.getRecurrenceType())) {
            LocalDateTime nextScheduled = null;
            LocalDateTime current = completedCampaign.getScheduledAt();

            switch (completedCampaign.getRecurrenceType().toUpperCase()) {
                case "DAILY":
                    nextScheduled = current.plusDays(1);
                    break;
                case "WEEKLY":
                    nextScheduled = current.plusWeeks(1);
                    break;
                case "MONTHLY":
                    // plusMonths clamps to the target month's last day, so without
                    // originalScheduledDay a day-31 series would go 31, 28, then stay on 28. With
                    // origDay 31, min(31, 28) = 28 in a 28-day month and min(31, 31) = 31 in the
                    // following 31-day month.
                    LocalDateTime targetDate = current.plusMonths(1);
                    Integer origDay = completedCampaign.getOriginalScheduledDay();
                    if (origDay != null) {
                        // Si el día original (ej: 31) no existe en el mes de destino (ej: Febrero),
                        // ajustamos al último día disponible de ese mes (ej: 28 o 29).
                        int lastDayOfTargetMonth = targetDate.toLocalDate().lengthOfMonth();
                        int targetDayToSet = Math.min(origDay, lastDayOfTargetMonth);
                        nextScheduled = targetDate.withDayOfMonth(targetDayToSet);
                    } else {
                        nextScheduled = targetDate;
                    }
                    break;
                case "INTERVAL":
                    if (completedCampaign.getRecurrenceInterval() != null && completedCampaign.getRecurrenceInterval() > 0) {
                        nextScheduled = current.plusDays(completedCampaign.getRecurrenceInterval());
                    }
                    break;
            }

            // isAfter is strict, so a next date equal to recurrenceEndDate is still saved; only a
            // later date ends the series, and then nothing is saved.
            if (nextScheduled != null) {
                // Check end date
                if (completedCampaign.getRecurrenceEndDate() != null && nextScheduled.isAfter(completedCampaign.getRecurrenceEndDate())) {
                    log.info("Recurrence ended for campaign {}", completedCampaign.getId());
                    return Mono.just(completedCampaign);
                }

                // Create next instance
                ScheduledCampaignModel nextCampaign = new ScheduledCampaignModel(completedCampaign.getCampaignData(), nextScheduled);
                nextCampaign.setRecurrenceType(completedCampaign.getRecurrenceType());
                nextCampaign.setRecurrenceInterval(completedCampaign.getRecurrenceInterval());
                nextCampaign.setRecurrenceEndDate(completedCampaign.getRecurrenceEndDate());
                nextCampaign.setSeriesId(completedCampaign.getSeriesId()); // Inheriting seriesId
                nextCampaign.setOriginalScheduledDay(completedCampaign.getOriginalScheduledDay());
                
                log.info("Scheduling next recurrence for campaign {} at {}", completedCampaign.getId(), nextScheduled);
                return scheduledCampaignService.save(nextCampaign).thenReturn(completedCampaign);
            }
        }
        return Mono.just(completedCampaign);
    }
}
