package com.lanvedor.campaign.client.openai.service.services;

import reactor.core.publisher.Mono;

/**
 * Servicio para operaciones de chat completion con OpenAI.
 */
public interface OpenAIChatService {
    
    /**
     * Realiza una llamada de chat completion a OpenAI.
     * 
     * @param systemPrompt prompt del sistema
     * @param userPrompt prompt del usuario
     * @return respuesta en texto
     */
    Mono<String> chatCompletion(String systemPrompt, String userPrompt);
    
    /**
     * Realiza una llamada de chat completion con configuración de temperatura.
     * 
     * @param systemPrompt prompt del sistema
     * @param userPrompt prompt del usuario
     * @param temperature temperatura
     * @return respuesta en texto
     */
    Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature);
}
