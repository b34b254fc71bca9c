package com.lanvedor.campaign.client.meta.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

/**
 * Servicio especializado en el ciclo de vida de los mensajes hacia Meta.
 * Incluye el envío reactivo a través de la API de WhatsApp.
 */
public interface MetaMessageService {

    /**
     * Construye y envía un payload de tipo 'template' a la API de Meta.
     * @param phone El número de teléfono emisor
     * @param recipient Teléfono receptor
     * @param templateName Nombre técnico de la plantilla
     * @param languageCode Código de idioma (es, en, etc)
     * @param components Objeto JsonNode con los componentes del mensaje (variables, botones, etc.)
     * @param campaignId ID de la campaña para correlación
     * @return Mono con la respuesta de Meta (messageId, etc.)
     */
    Mono<JsonNode> sendTemplateMessage(
            BusinessPhone phone,
            String recipient,
            String templateName,
            String languageCode,
            JsonNode components,
            Long campaignId);

}
