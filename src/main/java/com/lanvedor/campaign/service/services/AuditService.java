package com.lanvedor.campaign.service.services;

import reactor.core.publisher.Mono;

/**
 * Servicio para registrar auditoría de campañas.
 */
public interface AuditService {
    
    /**
     * Registra una acción en el audit log.
     * 
     * @param action Acción realizada (CREATE, EXECUTE, UPDATE, DELETE, etc.)
     * @param entityType Tipo de entidad (CAMPAIGN, TEMPLATE_CATALOG, etc.)
     * @param entityId ID de la entidad afectada
     * @param username Usuario que realizó la acción
     * @param metadata Información adicional
     * @return Mono<Void>
     */
    Mono<Void> log(String action, String entityType, String entityId, 
                   String username, String metadata);
}
