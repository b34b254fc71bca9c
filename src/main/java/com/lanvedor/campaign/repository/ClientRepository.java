package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Client;

import java.time.LocalDateTime;

import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repositorio reactivo para la entidad Client.
 * Proporciona métodos para buscar, contar e incrementar métricas de clientes.
 */
@Repository
public interface ClientRepository extends ReactiveCrudRepository<Client, Integer> {

    /**
     * Busca un cliente por número de identificación dentro de un identificador de cuenta específico.
     * @param businessPhoneId El identificador de la cuenta.
     * @param identification El número de documento o identificación.
     * @return Un Mono con el cliente encontrado o vacío si no existe.
     */
    @Query("SELECT * FROM t_client WHERE business_phone_id = :businessPhoneId AND identification = :identification AND status <> 'DELETED'")
    Mono<Client> findByIdentification(Long businessPhoneId, String identification);

    /**
     * Busca un cliente por número de teléfono primario dentro de una cuenta específica.
     */
    @Query("SELECT * FROM t_client WHERE business_phone_id = :businessPhoneId AND primary_phone = :primaryPhone AND status <> 'DELETED'")
    Mono<Client> findByPrimaryPhone(Long businessPhoneId, String primaryPhone);

    /**
     * Busca clientes filtrados por nombre completo, identificación o teléfono principal
     * con soporte para paginación. No incluye clientes eliminados.
     * @param businessPhoneId El identificador de la cuenta.
     * @param fullName Parte del nombre a buscar.
     * @param identification Parte de la identificación a buscar.
     * @param primaryPhone Parte del teléfono a buscar.
     * @param pageable Parámetros de paginación.
     * @return Un Flux de clientes que coinciden con los filtros.
     */
    @Query("SELECT * FROM t_client " +
            "WHERE business_phone_id = :businessPhoneId " +
            "AND (full_name ILIKE CONCAT('%', :fullName, '%') " +
            "OR identification LIKE CONCAT('%', :identification, '%') " +
            "OR primary_phone LIKE CONCAT('%', :primaryPhone, '%')) " +
            "AND status <> 'DELETED' " +
            "ORDER BY id " +
            "LIMIT :#{#pageable.pageSize} OFFSET :#{#pageable.offset}")
    Flux<Client> findByFullNameContainingIgnoreCaseOrIdentificationContainingOrPrimaryPhoneContaining(
            Long businessPhoneId,
            String fullName,
            String identification,
            String primaryPhone,
            Pageable pageable);

    /**
     * Cuenta el total de clientes que coinciden con los filtros de búsqueda (usado para paginación).
     * No incluye clientes eliminados.
     */
    @Query("SELECT COUNT(*) FROM t_client " +
            "WHERE business_phone_id = :businessPhoneId " +
            "AND (full_name ILIKE CONCAT('%', :fullName, '%') " +
            "OR identification LIKE CONCAT('%', :identification, '%') " +
            "OR primary_phone LIKE CONCAT('%', :primaryPhone, '%')) " +
            "AND status <> 'DELETED'")
    Mono<Long> countByFullNameContainingIgnoreCaseOrIdentificationContainingOrPrimaryPhoneContaining(
            Long businessPhoneId,
            String fullName,
            String identification,
            String primaryPhone);

    /**
     * Obtiene el total de clientes globalmente activos.
     */
    @Query("SELECT COUNT(*) FROM t_client WHERE status <> 'DELETED'")
    Mono<Long> countActive();

    /**
     * Busca un cliente por su ID único (ignorando 'DELETED').
     * @param id El ID del cliente.
     * @return Un Mono con el cliente encontrado o vacío.
     */
    @Query("SELECT * FROM t_client WHERE id = :id AND status <> 'DELETED'")
    Mono<Client> findByIdActive(Integer id);

    /**
     * Returns clients across every business phone, with no tenant filter, no ORDER BY and no
     * LIMIT, so the whole non-deleted table is streamed. In SQL, a row whose status is NULL fails
     * the <> 'DELETED' test, so such rows are left out along with soft-deleted ones.
     */
    @Query("SELECT * FROM t_client WHERE status <> 'DELETED'")
    Flux<Client> findAllActive();

    /**
     * This is the tenant-scoped version of findAllActive. A null businessPhoneId matches no rows,
     * because "= NULL" is never true in SQL. Rows with a NULL status are excluded here too. The
     * result has no ordering and no paging.
     */
    @Query("SELECT * FROM t_client WHERE business_phone_id = :businessPhoneId AND status <> 'DELETED'")
    Flux<Client> findAllByBusinessPhoneId(Long businessPhoneId);

    // --- MÉTRICAS ATÓMICAS ---

    /**
     * Incrementa el contador de mensajes enviados a un cliente.
     */
    @Modifying
    @Query("UPDATE t_client SET messages_sent = messages_sent + 1, updated_at = NOW() WHERE id = :clientId")
    Mono<Void> incrementSentCount(Integer clientId);

    /**
     * Incrementa el contador de mensajes entregados al cliente.
     */
    @Modifying
    @Query("UPDATE t_client SET messages_delivered = messages_delivered + 1, updated_at = NOW() WHERE id = :clientId")
    Mono<Void> incrementDeliveredCount(Integer clientId);

    /**
     * Incrementa el contador de mensajes leídos por el cliente.
     */
    @Modifying
    @Query("UPDATE t_client SET messages_read = messages_read + 1, updated_at = NOW() WHERE id = :clientId")
    Mono<Void> incrementReadCount(Integer clientId);

    /**
     * Incrementa el contador de respuestas del cliente y registra la fecha de la última respuesta.
     */
    @Modifying
    @Query("UPDATE t_client SET response_count = response_count + 1, last_response_at = NOW(), updated_at = NOW() WHERE id = :clientId")
    Mono<Void> incrementResponseCount(Integer clientId);

    /**
     * Incrementa el contador de fallos en los envíos de mensajes.
     */
    @Modifying
    @Query("UPDATE t_client SET messages_failed = messages_failed + 1, updated_at = NOW() WHERE id = :clientId")
    Mono<Void> incrementFailedCount(Integer clientId);

    // --- HISTORIAL (consultas de la versión anterior) ---

    /**
     * ILIKE is case-insensitive; an empty filter matches every row. '%' or '_' in the filter act
     * as wildcards.
     */
    @Query("SELECT * FROM t_client " +
            "WHERE primary_phone ILIKE CONCAT('%', :filter, '%') " +
            "ORDER BY created_at DESC " +
            "LIMIT :limit OFFSET :offset")
    Flux<Client> findFiltered(String filter, int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_client WHERE primary_phone ILIKE CONCAT('%', :filter, '%')")
    Mono<Long> countFiltered(String filter);

    /**
     * numberphone is the older name of primary_phone; the first row is taken when several
     * business phones share the number.
     */
    @Query("SELECT * FROM t_client WHERE primary_phone = :numberphone LIMIT 1")
    Mono<Client> findByNumberphone(String numberphone);

    /**
     * Returns rows updated; 0 when the id does not exist.
     */
    @Modifying
    @Query("UPDATE t_client SET created_at = :createdAt WHERE id = :id")
    Mono<Integer> updateCreatedAtById(Long id, LocalDateTime createdAt);

}
