package com.lanvedor.campaign.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.CampaignStatusCount;
import com.lanvedor.campaign.entity.CampaignDetail;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Servicio para gestionar detalles de mensajes de campaña.
 */
public interface CampaignDetailService {

    /**
     * Obtiene todos los detalles de una campaña.
     */
    Flux<CampaignDetail> findByCampaignId(Long campaignId);

    /**
     * Cuenta el total de detalles de una campaña.
     */
    Mono<Long> countByCampaignId(Long campaignId);

    /**
     * Obtiene todos los detalles de una campaña de forma paginada.
     */
    Flux<CampaignDetail> findByCampaignIdPaged(Long campaignId, int page, long size);

    /**
     * Guarda un nuevo detalle de mensaje.
     */
    Mono<CampaignDetail> save(CampaignDetail detail);

    /**
     * Actualiza el estado de un detalle por ID.
     * @param id ID del detalle.
     * @param newStatus Nuevo estado.
     * @return Mono con el detalle actualizado.
     */
    Mono<CampaignDetail> updateStatus(Long id, String newStatus);

    /**
     * Actualiza el estado de un detalle usando su MessageId.
     */
    Mono<CampaignDetail> updateStatusByMessageId(String messageId, String newStatus);

    /**
     * Besides the status, these overloads also store an error code and message, and optionally the
     * raw JSON payload.
     */
    Mono<CampaignDetail> updateStatusByMessageId(String messageId, String newStatus, String errorCode, String errorMessage);

    Mono<CampaignDetail> updateStatusByMessageId(String messageId, String newStatus, String errorCode, String errorMessage, JsonNode payload);

    /**
     * Marca un mensaje como respondido.
     */
    Mono<CampaignDetail> markAsResponded(String messageId, String responseText, JsonNode payload);

    /**
     * Matches by the recipient's phone number within one business phone, for replies that carry no
     * message id.
     */
    Mono<CampaignDetail> markAsRespondedByPhone(String phoneNumber, String responseText, Long businessPhoneId);

    /**
     * Busca un detalle por su MessageId.
     */
    Mono<CampaignDetail> findByMessageId(String messageId);

    /**
     * Cuenta los mensajes entregados de una campaña.
     */
    Mono<Long> countDelivered(Long campaignId);

    /**
     * Cuenta los mensajes leídos de una campaña.
     */
    Mono<Long> countRead(Long campaignId);

    /**
     * Returns one count per status for the campaign.
     */
    Flux<CampaignStatusCount> countStatusByCampaignId(Long campaignId);

    /**
     * Busca el último detalle por ConversationId.
     */
    Mono<CampaignDetail> findLatestByConversationId(String conversationId, Long businessPhoneId);

    /**
     * Reclama el contexto de una campaña.
     */
    Mono<Boolean> claimContext(Long campaignId);

    /**
     * Elimina todos los detalles pendientes de una campaña.
     */
    Mono<Integer> deleteAllPendingByCampaignId(Long campaignId);
}
