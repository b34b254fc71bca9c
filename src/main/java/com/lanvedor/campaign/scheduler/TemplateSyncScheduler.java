package com.lanvedor.campaign.scheduler;

import com.lanvedor.campaign.client.meta.service.services.MetaSyncService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Programador de tareas para la sincronización de plantillas y teléfonos de Meta.
 * Se ejecuta cada hora en el servidor.
 */
@Component
public class TemplateSyncScheduler {

    private static final Logger log = LoggerFactory.getLogger(TemplateSyncScheduler.class);
    private final MetaSyncService metaSyncService;

    /**
     * The Meta sync service is injected through the constructor.
     */
    public TemplateSyncScheduler(final MetaSyncService metaSyncService) {
        this.metaSyncService = metaSyncService;
    }

    /**
     * Sincroniza números de teléfono y luego plantillas automáticamente.
     * El cron "0 0 * * * *" ejecuta el inicio de cada hora exacta (minuto 0, segundo 0).
     */
    @Scheduled(cron = "0 0 * * * *")
    public void syncAll() {
        log.info("⏰ [SCHEDULER] Iniciando sincronización programada (Phones → Templates)...");
        // then() starts template sync only after phone sync completes without error. If phone sync
        // fails, templates are skipped for this hour.
        metaSyncService.syncPhoneNumbers()
                .then(metaSyncService.syncTemplates())
                .subscribe(
                        null,
                        error -> log.error("❌ [SCHEDULER] Error en la sincronización programada: ", error)
                );
    }
}
