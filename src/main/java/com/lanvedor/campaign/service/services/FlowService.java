package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
import com.lanvedor.campaign.dto.FlowResponseDto;
import com.lanvedor.campaign.dto.PagedResponse;

import reactor.core.publisher.Mono;

/**
 * Servicio para la gestión de Flows.
 */
public interface FlowService {

    /** Crea un flow en Meta (DRAFT) y guarda el registro en BD. */
    Mono<FlowResponseDto> createFlow(FlowFormDto form);

    /**
     * Paged listing filtered by business phone and name. It returns response DTOs rather than
     * entities.
     */
    Mono<PagedResponse<FlowResponseDto>> findAll(Long businessPhoneId, String name, Integer page, Integer size);

    /**
     * Looks up a single flow by its local id and maps it to the response DTO.
     */
    Mono<FlowResponseDto> findByIdResponse(Long id);

    /** Publica el flow en Meta y actualiza el estado en BD. */
    Mono<Void> publish(Long id);

    /** Depreca el flow en Meta y actualiza el estado en BD. */
    Mono<Void> deprecate(Long id);

    /** Elimina el flow en Meta (solo DRAFT) y lo marca DELETED en BD. */
    Mono<Void> delete(Long id);

    /**
     * Sincroniza los flows de Meta con la BD inicial.
     * Elimina todos los registros previos del businessPhoneId y
     * guarda los flows que Meta devuelve en estado DRAFT o PUBLISHED.
     */
    Mono<Void> syncByBusinessPhone(Long businessPhoneId);
}
