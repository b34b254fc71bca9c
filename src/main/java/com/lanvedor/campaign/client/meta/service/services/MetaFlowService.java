package com.lanvedor.campaign.client.meta.service.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.FlowData;
import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

/**
 * Contrato para las operaciones sobre WhatsApp Flows en Meta.
 * Crear, leer, actualizar JSON, publicar, deprecar y eliminar.
 */
public interface MetaFlowService {

    /**
     * Crea un flow en Meta.
     */
    Mono<JsonNode> createFlow(BusinessPhone businessPhone, FlowFormDto flowForm);

    /**
     * Obtiene todos los flows de la cuenta.
     */
    Mono<FlowData> getFlows(BusinessPhone businessPhone);

    /**
     * Obtiene un flow por ID desde Meta.
     */
    Mono<JsonNode> getFlow(BusinessPhone businessPhone, String flowId);

    /**
     * Sube / actualiza el JSON de definición del flow.
     */
    Mono<JsonNode> uploadFlowJson(BusinessPhone businessPhone, String flowId, JsonNode flowJson);

    /**
     * Publica el flow.
     */
    Mono<JsonNode> publishFlow(BusinessPhone businessPhone, String flowId);

    /**
     * Depreca un flow.
     */
    Mono<JsonNode> deprecateFlow(BusinessPhone businessPhone, String flowId);

    /**
     * Elimina un flow de Meta.
     */
    Mono<JsonNode> deleteFlow(BusinessPhone businessPhone, String flowId);

}
