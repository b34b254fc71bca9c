/*
 * Serves read and delete operations for clients under /api/clients. Every operation is scoped by a
 * required phoneNumber query parameter, which is passed to ClientService alongside any id. Reads
 * turn each entity the service emits into a ClientResponseDto through ClientMapper, and the delete
 * returns the service's completion signal as a 204. The logging hooks observe the outcome without
 * altering it.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.ClientResponseDto;
import com.lanvedor.campaign.mapper.ClientMapper;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/clients")
public class ClientController {

    private static final Logger log = LoggerFactory.getLogger(ClientController.class);

    private final ClientService clientService;
    private final ClientMapper clientMapper;

    /**
     * phoneNumber has no default and is not marked optional, so a request without it is rejected
     * before the service is reached.
     */
    @GetMapping
    public Flux<ClientResponseDto> getClients(
            @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/clients] Listando clientes para phoneNumber: {}", phoneNumber);
        // The result is a Flux, so each client is mapped and streamed as it arrives. The
        // completion log fires once after the last item, and it still fires when no client
        // matched.
        return clientService.findAllForPhone(phoneNumber)
            .map(clientMapper::toDto)
            .doOnComplete(() -> log.info("🏁 [GET /api/clients] Clientes recuperados."))
            .doOnError(e -> log.error("🚨 [GET /api/clients] Error: {}", e.getMessage()));
    }

    @GetMapping("/{id}")
    public Mono<ClientResponseDto> getClient(
            @PathVariable Integer id,
            @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/clients/{}] Obteniendo cliente (Phone: {}).", id, phoneNumber);
        return clientService.findByIdForPhone(id, phoneNumber)
            .map(clientMapper::toDto)
            .doOnSuccess(v -> log.info("🏁 [GET /api/clients/{}] Cliente recuperado.", id))
            .doOnError(e -> log.error("🚨 [GET /api/clients/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * The path id here is an Integer, unlike the Long ids in the other controllers, and it is
     * handed to the service together with phoneNumber.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CLIENT")
    public Mono<Void> deleteClient(
            @PathVariable Integer id,
            @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/clients/{}] Eliminación lógica de cliente (Phone: {}).", id, phoneNumber);
        return clientService.deleteForPhone(id, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [DELETE /api/clients/{}] Cliente eliminado.", id))
            .doOnError(e -> log.error("🚨 [DELETE /api/clients/{}] Error: {}", id, e.getMessage()));
    }

    public ClientController(final ClientService clientService, final ClientMapper clientMapper) {
        this.clientService = clientService;
        this.clientMapper = clientMapper;
    }
}
