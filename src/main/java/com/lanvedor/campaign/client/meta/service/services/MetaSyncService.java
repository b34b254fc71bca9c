package com.lanvedor.campaign.client.meta.service.services;

import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

/**
 * Servicio especializado en la sincronización automática de datos desde Meta.
 * Se encarga de mantener actualizados los números de teléfono y plantillas.
 */
public interface MetaSyncService {

    /**
     * Sincroniza todos los números de teléfono de todos los WABAs configurados.
     * @return Mono<Void> de finalización del ciclo de sincronización completo.
     */
    Mono<Void> syncPhoneNumbers();

    /**
     * Sincroniza un número de teléfono específico.
     * @param phone Entidad BusinessPhone del número a sincronizar.
     * @return Mono<Void> de finalización del proceso de sincronización para este número.
     */
    Mono<Void> syncPhone(BusinessPhone phone);

    /**
     * Sincroniza las plantillas de todos los WABAs configurados.
     * @return Mono<Void> de finalización del ciclo de sincronización completo.
     */
    Mono<Void> syncTemplates();

    /**
     * Sincroniza las plantillas asociadas a un número de teléfono (WABA) específico.
     * @param phone Número de teléfono (WABA) a usar para la sincronización.
     * @return Mono<Void> de finalización del proceso de sincronización para este WABA.
     */
    Mono<Void> syncTemplates(BusinessPhone phone);

}
