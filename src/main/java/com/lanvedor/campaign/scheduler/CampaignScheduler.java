package com.lanvedor.campaign.scheduler;

import com.lanvedor.campaign.service.services.CampaignSchedulerService;
import com.lanvedor.campaign.service.services.PhoneCapacityService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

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
    
    private final CampaignSchedulerService schedulerService;
    private final PhoneCapacityService phoneCapacityService;


    // Evita generar más de un tick si el anterior todavía está corriendo
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Recalcula la capacidad diaria de todos los números.
     * Se ejecuta todos los días a medianoche (00:00 hora servidor).
     */
    @Scheduled(cron = "0 0 0 * * *")
    public void recalculateDailyPhoneCapacity() {
        log.info("🕛 [CAPACITY-SCHEDULER] Recalculando capacidad diaria de todos los números...");
        
        // subscribe() starts the work without blocking the scheduler thread; an error is only
        // logged, and the next run is the following midnight.
        phoneCapacityService.recalculateAllPhones()
                .doOnSuccess(v -> log.info("✅ [CAPACITY-SCHEDULER] Capacidad diaria recalculada."))
                .doOnError(e -> log.error("❌ [CAPACITY-SCHEDULER] Error recalculando capacidad: {}", e.getMessage()))
                .subscribe();
    }

    /**
     * Both services are injected through the constructor and kept final.
     */
    public CampaignScheduler(final CampaignSchedulerService schedulerService,
            final PhoneCapacityService phoneCapacityService) {
        this.schedulerService = schedulerService;
        this.phoneCapacityService = phoneCapacityService;
    }

    /**
     * Fires at second 0 of every minute, on the server's time zone.
     */
    @Scheduled(cron = "0 * * * * *")
    public void checkScheduledCampaigns() {
        // compareAndSet makes the check and the claim one atomic step, so two overlapping ticks
        // cannot both start processScheduledCampaigns; the loser only logs and returns.
        if (!running.compareAndSet(false, true)) {
            log.warn("⚠️ [SCHEDULER] Tick omitido: la ejecución anterior aún no ha terminado.");
            return;
        }

        // The flag is reset only when the Flux terminates or is cancelled, not when this method
        // returns, because subscribe() does not block and the work keeps running after the tick
        // ends.
        schedulerService.processScheduledCampaigns()
            // doFinally libera el lock solo cuando el Flux termina (complete, error o cancel).
            .doFinally(signal -> running.set(false))
            .subscribe(
                campaign -> log.info("🚀 Campaña {} iniciada por scheduler", campaign.getId()),
                error -> { log.error("❌ Error en scheduler de campañas: ", error); running.set(false); }
            );
    }
}
