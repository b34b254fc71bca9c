/*
 * Puts campaign work stuck in PROCESSING back into a runnable status and resets agents' daily
 * quotas. rescueStuckCampaigns passes a cutoff two hours before now to both findStuckProcessing
 * queries, then sets campaigns to SCHEDULED and CampaignSchedule rows to ACTIVE. It runs once when
 * the application is ready, and again at 00:05, where Mono.when runs it alongside the quota reset.
 * Both entry points only subscribe, so they return at once and report the outcome through logs.
 */
package com.lanvedor.campaign.scheduler;

import com.lanvedor.campaign.repository.AgentRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.CampaignScheduleRepository;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Scheduler de limpieza diaria:
 *
 * 1. Resetea cuotas diarias de todos los agentes a las 00:05.
 *
 * 2. Rescata campañas y schedules atascados en PROCESSING que llevan más de 2 horas
 *    sin actualizarse.
 */
@Component
public class DailyCleanupScheduler {

    private static final Logger log = LoggerFactory.getLogger(DailyCleanupScheduler.class);

    private final AgentRepository agentRepository;
    private final CampaignRepository campaignRepository;
    private final CampaignScheduleRepository scheduleRepository;

    /**
     * Al arrancar la aplicación, ejecuta el mismo rescate de campañas que la
     * limpieza diaria.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void runStartupRecovery() {
        log.info("🚀 [RECOVERY] Iniciando recovery de campañas post-arranque...");
        // Listening for ApplicationReadyEvent lets a restart rescue stuck work without waiting for
        // the 00:05 run.
        rescueStuckCampaigns()
                .subscribe(
                        v -> log.info("✅ [RECOVERY] Recovery de arranque completado."),
                        e -> log.error("❌ [RECOVERY] Error en recovery de arranque: {}", e.getMessage())
                );
    }
    public DailyCleanupScheduler(final AgentRepository agentRepository,
            final CampaignRepository campaignRepository, final CampaignScheduleRepository scheduleRepository) {
        this.agentRepository = agentRepository;
        this.campaignRepository = campaignRepository;
        this.scheduleRepository = scheduleRepository;
    }

    @Scheduled(cron = "0 5 0 * * *") // A las 00:05 del servidor
    public void runDailyCleanup() {
        log.info("🧹 [CLEANUP] Iniciando limpieza diaria del sistema...");
        // Mono.when runs both tasks concurrently and completes when both finish. If either errors,
        // the error is emitted at once and the other is cancelled, so the success log requires
        // both to succeed.
        Mono.when(
                resetAgentDailyQuotas(),
                rescueStuckCampaigns()
        ).subscribe(
                v -> log.info("✅ [CLEANUP] Limpieza diaria completada."),
                e -> log.error("❌ [CLEANUP] Error en limpieza diaria: {}", e.getMessage())
        );
    }

    // ── Tarea 1: resetear cuotas diarias de agentes ────────────────────────────

    private Mono<Void> resetAgentDailyQuotas() {
        return agentRepository.resetDailyQuotas()
                .doOnSuccess(v -> log.info("🔄 [CLEANUP] Cuotas diarias de agentes reseteadas."))
                .doOnError(e -> log.error("❌ [CLEANUP] Error reseteando cuotas: {}", e.getMessage()));
    }

    // ── Tarea 2: rescatar campañas atascadas ───────────────────────────────────

    private Mono<Void> rescueStuckCampaigns() {
        // Computed once and shared by both queries: at 00:05 the cutoff is 22:05 of the previous
        // day.
        LocalDateTime threshold = LocalDateTime.now().minusHours(2);

        // ── Campañas atascadas en PROCESSING ─────────────────────────────────
        Mono<Void> rescueCampaigns = campaignRepository.findStuckProcessing(threshold)
                .flatMap(campaign -> {
                    log.warn("⚠️ [CLEANUP] Rescatando campaña {} atascada en PROCESSING desde {} (source: {})",
                            campaign.getId(), campaign.getUpdatedAt(), campaign.getSource());

                    // updatedAt becomes the rescue time, and a null source is replaced with SYSTEM
                    // while an existing source is kept.
                    campaign.setStatus("SCHEDULED");
                    campaign.setUpdatedAt(LocalDateTime.now());
                    if (campaign.getSource() == null) {
                        campaign.setSource("SYSTEM");
                    }

                    return campaignRepository.save(campaign);
                })
                .then()
                .doOnError(e -> log.error("❌ [CLEANUP] Error rescatando campañas atascadas: {}", e.getMessage()));

        // ── Schedules (CampaignSchedule) atascados en PROCESSING ─────────────
        Mono<Void> rescueSchedules = scheduleRepository.findStuckProcessing(threshold)
                .flatMap(schedule -> {
                    log.warn("⚠️ [CLEANUP] Rescatando schedule {} de campaña {} atascado en PROCESSING desde {}",
                            schedule.getId(), schedule.getCampaignId(), schedule.getUpdatedAt());

                    schedule.setStatus("ACTIVE");
                    // The old scheduledAt is replaced with the rescue time rather than kept.
                    schedule.setScheduledAt(LocalDateTime.now());
                    schedule.setUpdatedAt(LocalDateTime.now());

                    return scheduleRepository.save(schedule);
                })
                .then()
                .doOnError(e -> log.error("❌ [CLEANUP] Error rescatando schedules atascados: {}", e.getMessage()));

        // Each chain logs its own error before Mono.when sees it, so the log names which half
        // failed. Because when cancels the other half on error, one failure can leave the other
        // set only partly rescued.
        return Mono.when(rescueCampaigns, rescueSchedules);
    }
}
