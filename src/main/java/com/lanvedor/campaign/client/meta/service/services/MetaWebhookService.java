package com.lanvedor.campaign.client.meta.service.services;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

/**
 * Servicio especializado en el procesamiento de eventos entrantes (Webhooks) desde Meta.
 * Gestiona la verificación del canal y el procesamiento de los eventos recibidos.
 */
public interface MetaWebhookService {

    /**
     * Procesa el payload del webhook recibido de Meta.
     * @param payload Payload sin procesar enviado por Meta.
     * @param receivedSignature Firma recibida en la cabecera de la petición.
     * @return Mono con la respuesta del procesamiento.
     */
    Mono<String> handleWebhook(String payload, String receivedSignature);

    /**
     * Verifica la URL del webhook configurado en Meta (challenge request).
     * @param token Token de verificación en los parámetros.
     * @param challenge Cadena desafío enviada por Meta.
     * @return Respuesta con el código de estado HTTP correspondiente.
     */
    Mono<ResponseEntity<String>> verifyWebhook(String token, String challenge);

}
