package com.lanvedor.campaign.integration.sends.service;

import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;

import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * Facade de integración para los envíos rápidos: puerta de entrada desde el
 * controlador hacia el dominio, resolviendo el canal a partir de la petición.
 */
public interface QuickSendIntegrationService {

    Mono<Campaign> sendIndividual(QuickIndividualSendDto request,
                                  Map<String, Object> agentAttributes);

    /**
     * Completes once the bulk campaign is saved. Delivery may still be running, so completion does
     * not mean the messages were sent.
     */
    Mono<Campaign> sendBulk(QuickBulkSendDto request,
                            Map<String, Object> agentAttributes);

    /**
     * Same contract as sendBulk: the returned Campaign is saved before its messages go out.
     */
    Mono<Campaign> sendBulkPerMedia(QuickBulkSendDto request,
                                    Map<String, Object> agentAttributes);
}
