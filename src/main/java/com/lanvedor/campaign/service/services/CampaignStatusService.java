package com.lanvedor.campaign.service.services;

import reactor.core.publisher.Mono;

/**
 * Servicio para actualizar estados de campaña.
 */
public interface CampaignStatusService {

    /**
     * Incrementa el contador de mensajes enviados.
     */
    Mono<Void> incrementSentCount(Long campaignId);

    /**
     * Incrementa el contador de mensajes entregados.
     */
    Mono<Void> incrementDeliveredCount(Long campaignId);

    /**
     * Incrementa el contador de mensajes leídos.
     */
    Mono<Void> incrementReadCount(Long campaignId);

    /**
     * Incrementa el contador de mensajes respondidos.
     */
    Mono<Void> incrementRespondedCount(Long campaignId);

    /**
     * Incrementa el contador de mensajes fallidos.
     */
    Mono<Void> incrementFailedCount(Long campaignId);

    /**
     * Actualiza el estado actual de la campaña.
     */
    Mono<Void> updateStatus(Long campaignId, String newStatus);

    /**
     * Calcula y actualiza el status final de la campaña.
     */
    Mono<Void> updateFinalStatus(Long campaignId);
}
