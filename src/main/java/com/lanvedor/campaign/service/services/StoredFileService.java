package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.StoredFileRequestDto;
import com.lanvedor.campaign.dto.StoredFileResponseDto;

import reactor.core.publisher.Mono;

/**
 * The download URL in the response is built from baseUrl, so the value passed must be the base the
 * caller can reach.
 */
public interface StoredFileService {
    /**
     * Guarda datos de archivo codificados en base64 y devuelve una URL de descarga.
     *
     * @param request  Contenido base64 y nombre de archivo opcional.
     * @param tenantId Identificador del tenant propietario.
     * @param baseUrl  URL base de la solicitud para construir la URL de descarga completa.
     */
    Mono<StoredFileResponseDto> saveFile(StoredFileRequestDto request, String tenantId, String baseUrl);
}
