package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.Campaign;

import reactor.core.publisher.Mono;

/**
 * business_phone_id may be null if a phone number is given; the line is then looked up or created
 * before the campaign is saved.
 */
public interface CampaignFactoryService {

    /**
     * Resuelve el número de teléfono, busca o crea la línea de negocio necesaria,
     * y guarda la campaña.
     *
     * @param campaign Campaña básica a persistir (business_phone_id puede ser nulo si viene phone_number)
     * @return Mono con la campaña persistida y lista para usarse
     */
    Mono<Campaign> prepareAndSave(Campaign campaign);

}
