package com.lanvedor.campaign.client.meta.service.services;

import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

public interface MetaMediaUploadService {

    /**
     * Sube un archivo multimedia a Meta y retorna el resultado como texto.
     */
    Mono<String> uploadMedia(String filePath, String mimeType, BusinessPhone phone);

}
