package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.AllowedSourceDto;
import com.lanvedor.campaign.dto.CreateAllowedSourceDto;
import com.lanvedor.campaign.dto.UpdateAllowedSourceDto;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Service para gestión de orígenes (sources) permitidos
 */
public interface AllowedSourceService {
    
    /**
     * Crea un nuevo origen permitido
     */
    Mono<AllowedSourceDto> create(CreateAllowedSourceDto request);
    
    /**
     * Obtiene todos los orígenes permitidos
     */
    Flux<AllowedSourceDto> findAll();
    
    /**
     * Obtiene un origen por ID
     */
    Mono<AllowedSourceDto> findById(Long id);
    
    /**
     * Actualiza un origen
     */
    Mono<AllowedSourceDto> update(Long id, UpdateAllowedSourceDto request);
    
    /**
     * Elimina un origen
     */
    Mono<Void> delete(Long id);
}
