package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.MessageStatusHistory;

import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * REPOSITORIO: MessageStatusHistoryRepository
 * ═══════════════════════════════════════════════════════════════════════════
 * 
 * Repositorio reactivo para consultar el historial de estados de mensajes.
 * 
 * USOS:
 * - Auditoría de estados
 * - Debugging de problemas
 * - Reportes de mensajes
 * 
 * @see MessageStatusHistory
 */
public interface MessageStatusHistoryRepository extends ReactiveCrudRepository<MessageStatusHistory, Long> {

    /**
     * Obtiene el historial de estados de un mensaje por WAMID.
     * 
     * @param messageId ID de mensaje de WhatsApp
     * @return Flux con los cambios de estado
     */
    Flux<MessageStatusHistory> findByMessageId(String messageId);

    /**
     * Verifica si ya existe un registro con ese wamid + status.
     * Usar antes de insertar para evitar 
     * duplicados.
     */
    Mono<Boolean> existsByMessageIdAndStatus(String messageId, String status);

}
