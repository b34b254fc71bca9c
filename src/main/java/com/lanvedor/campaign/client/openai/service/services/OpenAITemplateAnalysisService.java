package com.lanvedor.campaign.client.openai.service.services;

import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.entity.TemplateCatalog;

import reactor.core.publisher.Mono;

/**
 * Servicio para análisis de categorías de plantillas con IA.
 */
public interface OpenAITemplateAnalysisService {
    
    /**
     * Predice la categoría de una plantilla usando IA.
     * 
     * @param request datos de la plantilla a analizar
     * @return análisis con categoría predicha y confianza
     */
    Mono<TemplateAIDto.AnalysisResponse> predictCategory(TemplateAIDto.AnalysisRequest request);
    
    /**
     * Aplica el análisis a la plantilla guardada.
     * 
     * @param templateName nombre de la plantilla
     * @param phoneNumber número de teléfono de la cuenta comercial
     * @param analysis resultado del análisis a aplicar
     * @return plantilla actualizada
     */
    Mono<TemplateCatalog> applyAnalysis(String templateName, String phoneNumber, 
                                          TemplateAIDto.AnalysisResponse analysis);
}
