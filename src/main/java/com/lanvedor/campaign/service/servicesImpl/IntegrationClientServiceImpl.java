/*
 * Manages integration clients, each identified by a random API key and a status. Reads, updates,
 * deletes and key regeneration all look the client up through findByIdActive and fail with
 * NOT_FOUND when it is absent. Deletion only sets the status to "DELETED" and saves the record.
 * Every result is mapped through toDto, which includes the API key.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.CreateIntegrationClientDto;
import com.lanvedor.campaign.dto.IntegrationClientDto;
import com.lanvedor.campaign.dto.UpdateIntegrationClientDto;
import com.lanvedor.campaign.entity.IntegrationClient;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.IntegrationClientRepository;
import com.lanvedor.campaign.service.services.IntegrationClientService;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class IntegrationClientServiceImpl implements IntegrationClientService {

    private static final Logger log = LoggerFactory.getLogger(IntegrationClientServiceImpl.class);

    private final IntegrationClientRepository repository;

    @Override
    public Mono<IntegrationClientDto> create(CreateIntegrationClientDto request) {
        // The key is a random UUID in its standard 36-character text form, generated here, so
        // request data never sets it.
        String apiKey = UUID.randomUUID().toString();

        // New clients always start as "ACTIVE", and both timestamps come from the local clock at
        // creation.
        IntegrationClient client = IntegrationClient.builder()
                .name(request.getName())
                .apiKey(apiKey)
                .preferredUsername(request.getPreferredUsername())
                .description(request.getDescription())
                .status("ACTIVE")
                .createdAt(LocalDateTime.now())
                .updatedAt(LocalDateTime.now())
                .build();

        // Errors are logged and still passed on to the caller. The success log uses the mapped
        // DTO.
        return repository.save(client)
                .map(this::toDto)
                .doOnSuccess(c -> log.info("✅ [INTEGRATION-CLIENT] Cliente creado: {} (username: {})", c.getName(), c.getPreferredUsername()))
                .doOnError(e -> log.error("❌ [INTEGRATION-CLIENT] Error al crear cliente: {}", e.getMessage()));
    }

    @Override
    public Flux<IntegrationClientDto> findAll() {
        // Only the clients that the repository's findAllActive query returns are listed.
        return repository.findAllActive()
                .map(this::toDto);
    }

    @Override
    public Mono<IntegrationClientDto> findById(Long id) {
        // A missing id becomes a NOT_FOUND error instead of an empty result.
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Cliente de integración no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .map(this::toDto);
    }

    @Override
    public Mono<IntegrationClientDto> update(Long id, UpdateIntegrationClientDto request) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Cliente de integración no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(client -> {
                    // Name changes only when non-blank, so a blank name keeps the current one.
                    if (request.getName() != null && !request.getName().isBlank()) {
                        client.setName(request.getName());
                    }
                    // A non-null description is applied even when empty, so sending "" clears it,
                    // while null leaves it unchanged.
                    if (request.getDescription() != null) {
                        client.setDescription(request.getDescription());
                    }
                    // Any non-null status string is stored as given, with no check against known
                    // values. preferredUsername is never changed by update.
                    if (request.getStatus() != null) {
                        client.setStatus(request.getStatus());
                    }
                    // updatedAt is refreshed on every update, even when no field changed.
                    client.setUpdatedAt(LocalDateTime.now());
                    return repository.save(client);
                })
                .map(this::toDto)
                .doOnSuccess(c -> log.info("🔄 [INTEGRATION-CLIENT] Cliente actualizado: {} → status: {}", c.getName(), c.getStatus()));
    }

    @Override
    public Mono<Void> delete(Long id) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Cliente de integración no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(client -> {
                    // The record is kept and only marked "DELETED" with a new updatedAt. The saved
                    // client reaches the log, and then() drops it so callers only see completion.
                    client.setStatus("DELETED");
                    client.setUpdatedAt(LocalDateTime.now());
                    return repository.save(client);
                })
                .doOnSuccess(c -> log.info("🗑️ [INTEGRATION-CLIENT] Cliente eliminado: {}", c.getName()))
                .then();
    }

    @Override
    public Mono<IntegrationClientDto> regenerateApiKey(Long id) {
        return repository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Cliente de integración no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(client -> {
                    // The old key is replaced on save, and the new one is returned in the DTO.
                    client.setApiKey(UUID.randomUUID().toString());
                    client.setUpdatedAt(LocalDateTime.now());
                    return repository.save(client);
                })
                .map(this::toDto)
                .doOnSuccess(c -> log.info("🔑 [INTEGRATION-CLIENT] API Key regenerada para: {}", c.getName()));
    }

    /**
     * Copies every field, including apiKey, so every method of this service returns the key to its
     * caller.
     */
    private IntegrationClientDto toDto(IntegrationClient client) {
        return IntegrationClientDto.builder()
                .id(client.getId())
                .name(client.getName())
                .apiKey(client.getApiKey())
                .preferredUsername(client.getPreferredUsername())
                .description(client.getDescription())
                .status(client.getStatus())
                .createdAt(client.getCreatedAt())
                .updatedAt(client.getUpdatedAt())
                .build();
    }
}
