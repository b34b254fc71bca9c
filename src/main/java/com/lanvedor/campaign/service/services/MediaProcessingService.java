package com.lanvedor.campaign.service.services;

import reactor.core.publisher.Mono;

/**
 * Turns an external media URL into a Meta media id. authToken may be absent when the URL needs no
 * authorization.
 */
public interface MediaProcessingService {
    /**
     * Procesa una URL de medios externa: la descarga, la sube a Meta y devuelve el media_id.
     * 
     * @param externalUrl URL donde se encuentra el archivo original.
     * @param authToken Token de autorización para la URL de descarga (opcional).
     * @return Mono con el ID de medios de Meta.
     */
    Mono<String> processMedia(String externalUrl, String authToken);
}
