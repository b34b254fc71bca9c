package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.IntegrationClient;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repositorio para la gestión de clientes de integración (consumidores de la API pública).
 */
@Repository
public interface IntegrationClientRepository extends ReactiveCrudRepository<IntegrationClient, Long> {

    /**
     * Busca un cliente de integración activo por su API key.
     */
    @Query("SELECT * FROM t_integration_client WHERE api_key = :apiKey AND status = 'ACTIVE'")
    Mono<IntegrationClient> findActiveByApiKey(String apiKey);

    /**
     * Obtiene todos los clientes de integración no eliminados.
     */
    @Query("SELECT * FROM t_integration_client WHERE status <> 'DELETED' ORDER BY created_at DESC")
    Flux<IntegrationClient> findAllActive();

    /**
     * Busca un cliente por ID ignorando eliminados.
     */
    @Query("SELECT * FROM t_integration_client WHERE id = :id AND status <> 'DELETED'")
    Mono<IntegrationClient> findByIdActive(Long id);
}
