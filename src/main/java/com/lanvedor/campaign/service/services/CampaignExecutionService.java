package com.lanvedor.campaign.service.services;

import reactor.core.publisher.Mono;

/**
 * execute reports only whether the run started, while executeDirect completes only when the run
 * ends.
 */
public interface CampaignExecutionService {

    /**
     * Ejecuta una campaña.
     *
     * @param campaignId ID de la campaña a ejecutar
     * @return Mono<Boolean> true si el proceso inició correctamente
     */
    Mono<Boolean> execute(Long campaignId);

    /**
     * Ejecuta una campaña de forma directa e inmediata.
     *
     * @param campaignId ID de la campaña a ejecutar
     * @return Mono<Void> completa cuando termina la ejecución
     */
    Mono<Void> executeDirect(Long campaignId);
}
