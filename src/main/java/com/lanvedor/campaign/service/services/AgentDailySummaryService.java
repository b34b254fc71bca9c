package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.AgentDailySummary;

import java.time.LocalDate;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Servicio para la gestion del historial diario de agentes.
 */
public interface AgentDailySummaryService {
    
    /**
     * Guarda una instantanea diaria del agente.
     */
    Mono<AgentDailySummary> saveSnapshot(Agent agent);

    /**
     * Obtiene el historial diario de un agente para una linea.
     */
    Flux<AgentDailySummary> getHistory(Long agentId, Long businessPhoneId);

    /**
     * Obtiene el historial diario de un agente en un rango de fechas.
     */
    Flux<AgentDailySummary> getHistory(Long agentId, Long businessPhoneId, LocalDate startDate, LocalDate endDate);
    
    /**
     * Obtiene todo el historial diario de una linea.
     */
    Flux<AgentDailySummary> getAllByBusinessPhone(Long businessPhoneId);
}
