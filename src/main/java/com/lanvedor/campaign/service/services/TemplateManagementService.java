package com.lanvedor.campaign.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;

import reactor.core.publisher.Mono;

/**
 * Every operation takes entNum. Deletion is by template name, while update is by template id.
 */
public interface TemplateManagementService {
    Mono<JsonNode> createTemplate(TemplateFormDto form, String entNum);
    Mono<JsonNode> deleteTemplate(String templateName, String entNum);

    Mono<JsonNode> updateTemplate(String templateId, TemplateFormDto form, String entNum);

    /**
     * Valida que el formulario de plantilla cumpla con las reglas de Meta.
     * Lanza BusinessException con HTTP 400 si el nombre contiene caracteres inválidos.
     */
    void validateMetaTemplate(TemplateFormDto form);
}
