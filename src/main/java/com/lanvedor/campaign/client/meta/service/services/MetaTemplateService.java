package com.lanvedor.campaign.client.meta.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateData;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

/**
 * Servicio especializado en la gestión remota de plantillas de mensajes.
 * Coordina la interacción con la API de plantillas de Meta.
 */
public interface MetaTemplateService {

    /**
     * Recupera todas las plantillas configuradas para un BusinessPhone específico.
     */
    Mono<TemplateData> getTemplates(BusinessPhone businessPhone);
    
    /**
     * Crea una nueva plantilla en el WABA correspondiente mediante el DTO de formulario.
     */
    Mono<JsonNode> createTemplate(BusinessPhone businessPhone, TemplateFormDto templateForm);
    
    /**
     * Actualiza una plantilla existente.
     */
    Mono<JsonNode> updateTemplate(BusinessPhone businessPhone, String templateId, TemplateFormDto templateForm);
    
    /**
     * Elimina una plantilla específica por nombre.
     */
    Mono<JsonNode> deleteTemplate(BusinessPhone businessPhone, String templateName);

}
