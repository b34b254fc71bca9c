package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.repository.ClientRepository;
import com.lanvedor.campaign.service.services.ClientService;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación de {@link ClientService}.
 * Gestiona clientes, sus estadísticas de interacción y su ciclo de vida activo/eliminado.
 *
 * Punto clave: al eliminar un cliente, se actualiza su status en la BD.
 * El ID del registro eliminado ya no aparecerá en las consultas de activos.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class ClientServiceImpl implements ClientService {

    private final ClientRepository clientRepository;

    @Override
    public Flux<Client> findAll(Long businessPhoneId) {
        return clientRepository.findAllByBusinessPhoneId(businessPhoneId);
    }

    @Override
    public Mono<Client> findById(Integer id) {
        return clientRepository.findByIdActive(id);
    }

    @Override
    public Mono<Client> findByIdentification(Long businessPhoneId, String identification) {
        return clientRepository.findByIdentification(businessPhoneId, identification);
    }

    @Override
    public Mono<Client> findByPrimaryPhone(Long businessPhoneId, String primaryPhone) {
        return clientRepository.findByPrimaryPhone(businessPhoneId, primaryPhone);
    }

    @Override
    public Mono<Client> save(Client client) {
        client.setUpdatedAt(LocalDateTime.now());
        return clientRepository.save(client);
    }

    /**
     * Garantiza que un cliente exista en la tabla {@code client}.
     *
     * <p>Primero busca por la clave natural (businessPhoneId + primaryPhone).
     * Si lo encuentra, lo devuelve, actualizando antes su nombre con {@code nick}
     * cuando el guardado está vacío o es el propio teléfono. Si no lo encuentra,
     * lo crea como nuevo.</p>
     *
     * <p><b>Manejo de concurrencia:</b> entre el {@code findByPrimaryPhone} y el {@code save},
     * otra petición podría haber insertado el mismo cliente. En ese caso se lanza
     * {@link DuplicateKeyException} y se recupera con una segunda
     * búsqueda, evitando que la operación falle.</p>
     */
    @Override
    public Mono<Client> ensureClientExists(Long businessPhoneId, String phone, String nick) {
        // A null or blank phone yields an empty Mono rather than an error, so callers must handle
        // the absent client.
        if (phone == null || phone.isBlank()) {
            return Mono.empty();
        }
        return clientRepository.findByPrimaryPhone(businessPhoneId, phone)
                .flatMap(existing -> {
                    // Si el cliente existe pero tiene un nombre genérico, usar el nuevo del nick
                    if (nick != null && !nick.isBlank() &&
                            (existing.getFullName() == null || existing.getFullName().isBlank() || existing.getFullName().equals(phone))) {
                        existing.setFullName(nick);
                        return clientRepository.save(existing);
                    }
                    return Mono.just(existing);
                })
                .switchIfEmpty(Mono.defer(() -> {
                    // For new clients, the phone doubles as the identification, and also as the
                    // name when nick is null. A blank nick is stored as is.
                    Client newClient = Client.builder()
                            .businessPhoneId(businessPhoneId)
                            .primaryPhone(phone)
                            .identification(phone)
                            .fullName(nick != null ? nick : phone)
                            .build();
                    return clientRepository.save(newClient)
                            .onErrorResume(DuplicateKeyException.class, e -> {
                                // Race condition: otro thread insertó el cliente entre findByPrimaryPhone
                                // y save. Reintentamos la búsqueda para recuperar el registro existente.
                                log.debug("⚡ [CLIENT] Race condition en phone={} — recuperando existente", phone);
                                // This relies on the unique constraint on businessPhoneId plus
                                // primaryPhone. The re-read can still come back empty if the
                                // conflicting row is not visible under that lookup.
                                return clientRepository.findByPrimaryPhone(businessPhoneId, phone);
                            });
                }));
    }

    /**
     * Garantiza que un cliente exista en la tabla {@code client}, priorizando
     * los datos de {@code variables} para construir el registro nuevo
     * ({@code identificacion} y {@code nombre}).
     *
     * <p>Primero busca por la clave natural (businessPhoneId + primaryPhone).
     * Si lo encuentra, lo devuelve tal cual. Si no lo encuentra, lo crea usando
     * los datos provenientes de {@code variables}.</p>
     *
     * <p><b>Manejo de concurrencia:</b> mismo mecanismo de recuperación ante
     * {@link DuplicateKeyException} que {@link #ensureClientExists}.</p>
     */
    @Override
    public Mono<Client> ensureClientExistsWithVariables(Long businessPhoneId, String phone, Map<String, String> variables) {
        if (phone == null || phone.isBlank()) {
            return Mono.empty();
        }
        // An existing client is returned unchanged; the variables are used only for brand-new
        // records.
        return clientRepository.findByPrimaryPhone(businessPhoneId, phone)
                .switchIfEmpty(Mono.defer(() -> {
                    // getOrDefault falls back only when the key is absent; a key present with a
                    // null or blank value is stored as given.
                    String identification = variables != null ? variables.getOrDefault("identificacion", phone) : phone;
                    String fullName = variables != null ? variables.getOrDefault("nombre", phone) : phone;

                    Client newClient = Client.builder()
                            .businessPhoneId(businessPhoneId)
                            .primaryPhone(phone)
                            .identification(identification)
                            .fullName(fullName)
                            .build();
                    return clientRepository.save(newClient)
                            .onErrorResume(DuplicateKeyException.class, e -> {
                                // Race condition: otro thread/instancia insertó al mismo cliente
                                // entre nuestro findByPrimaryPhone y save. Reintentamos recuperar
                                // el registro existente en lugar de fallar.
                                log.debug("⚡ [CLIENT] Race condition en phone={} — recuperando existente", phone);
                                return clientRepository.findByPrimaryPhone(businessPhoneId, phone);
                            });
                }));
    }

    @Override
    public Mono<Void> incrementResponseStats(Integer clientId) {
        return clientRepository.incrementResponseCount(clientId);
    }

    @Override
    public Mono<Void> incrementSentCount(Integer clientId) {
        return clientRepository.incrementSentCount(clientId);
    }

    @Override
    public Mono<Void> incrementDeliveredCount(Integer clientId) {
        return clientRepository.incrementDeliveredCount(clientId);
    }

    @Override
    public Mono<Void> incrementReadCount(Integer clientId) {
        return clientRepository.incrementReadCount(clientId);
    }

    @Override
    public Mono<Void> incrementFailedCount(Integer clientId) {
        return clientRepository.incrementFailedCount(clientId);
    }

    @Override
    public Mono<Client> blockClient(Integer clientId) {
        // An inactive or unknown id completes empty, with no error.
        return clientRepository.findByIdActive(clientId)
                .flatMap(client -> {
                    client.setIsBlocked(true);
                    return save(client);
                });
    }

    /**
     * Elimina lógicamente a un cliente: cambia su {@code status} a {@code "DELETED"}.
     * El ID deja de aparecer en las consultas de activos.
     */
    @Override
    public Mono<Void> delete(Integer id) {
        // An unknown or already deleted id completes empty, without error, so the delete is
        // idempotent from the caller's view.
        return clientRepository.findByIdActive(id)
                .flatMap(client -> {
                    client.setStatus("DELETED");
                    return save(client);
                })
                .then();
    }
}
