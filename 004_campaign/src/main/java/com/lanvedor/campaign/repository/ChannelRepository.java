package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Channel;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para la entidad Channel.
 * Gestiona las consultas sobre canales de WhatsApp usando los tipos Flux/Mono de Reactor.
 * Incluye métodos de búsqueda por valor (que también se comparan con phone_number).
 */
@Repository
public interface ChannelRepository extends ReactiveCrudRepository<Channel, Long> {

    /**
     * Recupera todos los canales pertenecientes a un identificador de cuenta específico.
     * @param channel El identificador del cliente/canal.
     * @return Un flujo de canales encontrados.
     */
    @Query("SELECT * FROM t_channel WHERE channel = :channel AND status <> 'DELETED'")
    Flux<Channel> findByChannel(String channel);

    /**
     * Busca todos los canales cuyo campo 'value' coincida con el valor proporcionado.
     * @param value El valor del canal (número de teléfono para modo integración).
     * @return Un flujo con los canales coincidentes.
     */
    @Query("SELECT * FROM t_channel WHERE value = :value AND status <> 'DELETED'")
    Flux<Channel> findByValue(String value);

    /**
     * Busca un canal por el valor ('value').
     * @param value El valor del canal (número de teléfono).
     * @return Un Mono con el canal encontrado o vacío si no existe.
     */
    @Query("SELECT * FROM t_channel WHERE value = :value AND status <> 'DELETED' LIMIT 1")
    Mono<Channel> findOneByValue(String value);

    /**
     * Obtiene una lista paginada de todos los canales activos.
     */
    @Query("SELECT * FROM t_channel WHERE status <> 'DELETED' ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findAllPaged(int limit, long offset);

    /**
     * Obtiene canales paginados filtrados por teléfono registrado híbrido FK (multi-tenant).
     */
    @Query("SELECT * FROM t_channel WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED' ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findAllPagedByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * Busca canales filtrados por el valor (número) con soporte de paginación.
     * La query también busca en t_business_phone.phone_number.
     */
    @Query("SELECT tc.* FROM t_channel tc LEFT JOIN t_business_phone tbp ON tc.business_phone_id = tbp.id WHERE (tc.value = :value OR tbp.phone_number = :value) AND tc.status <> 'DELETED' ORDER BY tc.id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findByValuePaged(String value, int limit, long offset);

    /**
     * Cuenta el total de canales filtrados por el valor (número).
     * La query también busca en t_business_phone.phone_number.
     */
    @Query("SELECT COUNT(tc.id) FROM t_channel tc LEFT JOIN t_business_phone tbp ON tc.business_phone_id = tbp.id WHERE (tc.value = :value OR tbp.phone_number = :value) AND tc.status <> 'DELETED'")
    Mono<Long> countByValue(String value);

    /**
     * Obtiene el total de canales activos globalmente.
     */
    @Query("SELECT COUNT(*) FROM t_channel WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    /**
     * Obtiene el total de canales activos filtrados por teléfono registrado híbrido FK (multi-tenant).
     */
    @Query("SELECT COUNT(*) FROM t_channel WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Mono<Long> countActiveByBusinessPhoneId(Long businessPhoneId);

    /**
     * Busca un canal por su ID.
     * @param id El ID del canal.
     * @return Un Mono con el canal encontrado o vacío.
     */
    @Query("SELECT * FROM t_channel WHERE id = :id AND status <> 'DELETED'")
    Mono<Channel> findByIdActive(Long id);

    // =====================================================
    // CAMPAÑA - Métodos para filtrado de canales de campaña
    // =====================================================

    /**
     * Busca canales de campaña paginados filtrados por teléfono registrado híbrido FK.
     * Excluye canales de integración y CRM.
     */
    @Query("SELECT * FROM t_channel WHERE business_phone_id = :businessPhoneId " +
            "AND status <> 'DELETED' " +
            "AND integration_enabled IS NOT TRUE " +
            "AND crm_flow_enabled IS NOT TRUE " +
            "ORDER BY id DESC LIMIT :limit OFFSET :offset")
    Flux<Channel> findCampaignChannelsByBusinessPhoneId(Long businessPhoneId, int limit, long offset);

    /**
     * Cuenta los canales de campaña filtrados por teléfono registrado híbrido FK.
     * Excluye canales de integración y CRM.
     */
    @Query("SELECT COUNT(*) FROM t_channel WHERE business_phone_id = :businessPhoneId " +
            "AND status <> 'DELETED' " +
            "AND integration_enabled IS NOT TRUE " +
            "AND crm_flow_enabled IS NOT TRUE")
    Mono<Long> countCampaignChannelsByBusinessPhoneId(Long businessPhoneId);

}
