package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.Agent;

/**
 * The overloads differ only in how the source payload is given (Map, String or none) and whether a
 * revert flag is passed. amount is the number of messages to count or revert.
 */
public interface AgentService {
 /**
      * Process agent usage for sending a message.
      * 
      * @param agentId      Agent ID
      * @param payload      Source payload for auto-creation if agent is new
      * @param countAsSent  If true, adds to total_messages_sent counters
      * @param amount       Amount to count as sent
      * @return Mono containing the updated Agent
      */
    reactor.core.publisher.Mono<Agent> processAgentSend(Long agentId, java.util.Map<String, Object> payload, boolean countAsSent, int amount);

    /**
     * Process agent usage with the source payload given as text.
     */
    reactor.core.publisher.Mono<Agent> processAgentSend(Long agentId, String payload, boolean countAsSent, int amount);

    /**
     * Process agent usage, optionally as a revert.
     */
    reactor.core.publisher.Mono<Agent> processAgentSend(Long agentId, java.util.Map<String, Object> payload,
            boolean countAsSent, boolean isRevert, int amount);

    /**
     * Process agent usage, optionally as a revert, with the source payload given as text.
     */
    reactor.core.publisher.Mono<Agent> processAgentSend(Long agentId, String payload,
            boolean countAsSent, boolean isRevert, int amount);

    /**
     * Process agent usage without a source payload.
     */
    reactor.core.publisher.Mono<Agent> processAgentSend(Long agentId, boolean countAsSent, boolean isRevert, int amount);

    /**
     * Obtiene un agente por ID. Si no existe, lo crea con los datos del payload.
     * 
     * @param agentId ID del agente
     * @param payload Source payload for auto-creation if agent is new
     * @return Mono containing the agent
     */
    reactor.core.publisher.Mono<Agent> getOrCreateAgent(Long agentId, java.util.Map<String, Object> payload);

    /**
     * Find agent by ID
     */
    reactor.core.publisher.Mono<Agent> findById(Long agentId);

    /**
     * Find all agents for a business phone
     */
    reactor.core.publisher.Flux<Agent> findAll(Long businessPhoneId);

    /**
     * Borra un agente.
     */
    reactor.core.publisher.Mono<Void> delete(Long agentId);

    /**
     * Obtiene el historial diario de un agente en un rango de fechas.
     */
    reactor.core.publisher.Flux<com.lanvedor.campaign.entity.AgentDailySummary> getDailyHistory(
            Long agentId, 
            Long businessPhoneId, 
            java.time.LocalDate startDate, 
            java.time.LocalDate endDate);

    /**
     * Obtiene el desglose de actividad por canal de un agente en un rango de fechas.
     */
    reactor.core.publisher.Flux<com.lanvedor.campaign.dto.AgentChannelBreakdownDto> getChannelBreakdown(
            Long agentId, java.time.LocalDate startDate, java.time.LocalDate endDate);

    /**
     * Obtiene los límites del agente.
     */
    reactor.core.publisher.Mono<com.lanvedor.campaign.dto.AgentLimitsDto> getMyLimits(Long agentId, java.util.Map<String, Object> payload);

    /**
     * Valida si se pueden enviar X mensajes en una fecha futura.
     */
    reactor.core.publisher.Mono<Void> validateFutureDateCapacity(Agent agent, java.time.LocalDate date, boolean countAsSent, int amount);

    /**
     * Revierte el uso del agente por la cantidad indicada.
     */
    reactor.core.publisher.Mono<Agent> revertAgentSend(Long agentId, boolean countAsSent, boolean isRevert, int amount);

}
