package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.Campaign;

import reactor.core.publisher.Flux;

/**
 * Servicio para el scheduler de campañas programadas.
 * 
 * Busca campañas programadas listas para ejecutar y las procesa.
 * 
 * Nota: El CampaignScheduler invoca directamente las operaciones a través de este servicio.
 */
public interface CampaignSchedulerService {

    /**
     * Procesa todas las campañas programadas que están listas para ejecutar.
     * 
     * @return Flux con las campañas que fueron procesadas
     */
    Flux<Campaign> processScheduledCampaigns();

}
