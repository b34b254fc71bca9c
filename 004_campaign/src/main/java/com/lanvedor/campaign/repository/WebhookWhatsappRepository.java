package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.WebhookWhatsapp;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

/**
 * Repositorio para la entidad WebhookWhatsapp.
 * Gestiona los registros de clientes registrados en Meta.
 */
public interface WebhookWhatsappRepository extends ReactiveCrudRepository<WebhookWhatsapp, Long> {

    /**
     * Busca un webhook por teléfono registrado y estado.
     */
    Mono<WebhookWhatsapp> findByBusinessPhoneIdAndStatus(Long businessPhoneId, String status);
}
