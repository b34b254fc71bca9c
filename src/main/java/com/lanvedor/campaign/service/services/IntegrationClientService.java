/*
 * Declares reactive CRUD for integration clients, with separate create and update request DTOs and
 * IntegrationClientDto results, plus an API key regeneration call keyed by id.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.CreateIntegrationClientDto;
import com.lanvedor.campaign.dto.IntegrationClientDto;
import com.lanvedor.campaign.dto.UpdateIntegrationClientDto;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface IntegrationClientService {

    Mono<IntegrationClientDto> create(CreateIntegrationClientDto request);

    Flux<IntegrationClientDto> findAll();

    Mono<IntegrationClientDto> findById(Long id);

    Mono<IntegrationClientDto> update(Long id, UpdateIntegrationClientDto request);

    Mono<Void> delete(Long id);

    /**
     * Regeneration hands back the whole DTO rather than only the new key.
     */
    Mono<IntegrationClientDto> regenerateApiKey(Long id);
}
