package com.lanvedor.campaign.client.openai.service.services;

import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;

import reactor.core.publisher.Mono;

/**
 * Servicio de optimización de templates WhatsApp con IA.
 */
public interface OpenAITemplateOptimizationService {
    
    /**
     * Reescribe una plantilla a categoría UTILITY.
     * 
     * @param request datos de la plantilla a optimizar
     * @return respuesta con texto reescrito y análisis
     */
    Mono<TemplateAIDto.OptimizeResponse> rewriteToUtility(TemplateAIDto.OptimizeRequest request);
}
