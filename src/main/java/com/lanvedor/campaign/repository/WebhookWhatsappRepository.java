package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.WebhookWhatsapp;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para consultar configuraciones de webhook de WhatsApp.
 */
public interface WebhookWhatsappRepository extends ReactiveCrudRepository<WebhookWhatsapp, Long> {

    /**
     * Busca configuración por business_phone_id, source y status.
     * 
     * @param businessPhoneId ID del número de teléfono empresarial
     * @param source Fuente (AI_AGENT, FLOWS, etc.)
     * @param status Estado (production, prueba, etc.)
     * @return Mono con la configuración de webhook si existe
     */
    @Query("SELECT * FROM t_webhook_whatsapp WHERE business_phone_id = :businessPhoneId AND source = :source AND status = :status LIMIT 1")
    Mono<WebhookWhatsapp> findByBusinessPhoneIdAndSourceAndStatus(
            Long businessPhoneId, 
            String source, 
            String status);

    /**
     * Busca configuración por business_phone_id y status (sin source).
     * Útil para configuraciones que no dependen del source.
     * 
     * @param businessPhoneId ID del número de teléfono empresarial
     * @param status Estado (production, prueba, etc.)
     * @return Mono con la configuración de webhook si existe
     */
    @Query("SELECT * FROM t_webhook_whatsapp WHERE business_phone_id = :businessPhoneId AND source IS NULL AND status = :status LIMIT 1")
    Mono<WebhookWhatsapp> findByBusinessPhoneIdAndStatus(
            Long businessPhoneId, 
            String status);
}
