/*
 * Serves the clients of one business phone under /api/clients. Each handler first resolves the
 * phoneNumber query parameter to a business phone record and fails with a NOT_FOUND
 * CustomException if there is none. Single-client reads and deletes then load the client by id and
 * fail with NOT_FOUND if it is absent. They go ahead only when the client's businessPhoneId equals
 * the resolved phone's id, and fail with FORBIDDEN otherwise. These checks run in a fixed order
 * inside nested flatMaps, so an unknown phone is reported before the client is ever looked up.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import lombok.RequiredArgsConstructor;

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
@RequiredArgsConstructor
public class ClientController {

    private static final Logger log = LoggerFactory.getLogger(ClientController.class);

    /**
     * clientService reads and deletes clients; businessPhoneService turns the phone number into
     * the phone record whose id scopes them.
     */
    private final ClientService clientService;
    private final BusinessPhoneService businessPhoneService;

    /**
     * Lists all clients of the resolved phone by its id. flatMapMany turns the single phone into a
     * Flux, which completes empty when the phone has no clients rather than failing.
     */
    @GetMapping
    public Flux<Client> getClients(@RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/clients] Listando clientes para phoneNumber: {}", phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMapMany(phone -> clientService.findAll(phone.getId()));
    }

    @GetMapping("/{id}")
    public Mono<Client> getClient(@PathVariable Integer id, @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/clients/{}] Obteniendo cliente (Phone: {}).", id, phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> clientService.findById(id)
                        .switchIfEmpty(
                                Mono.error(new CustomException("Cliente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(client -> {
                            // Ownership guard: a client whose businessPhoneId is null or different
                            // yields FORBIDDEN instead of the client. For example, phone id 7
                            // against a client with 9 fails here, even though both records exist.
                            if (!phone.getId().equals(client.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("El cliente no pertenece al número indicado",
                                        HttpStatus.FORBIDDEN));
                            }
                            return Mono.just(client);
                        }));
    }

    /**
     * Runs the same phone, existence and ownership checks as getClient, and calls delete only
     * after all three pass, so this route never deletes a client of another phone. Success answers
     * 204.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CLIENT")
    public Mono<Void> deleteClient(@PathVariable Integer id, @RequestParam String phoneNumber) {
        log.info("🚀 [DELETE /api/clients/{}] Eliminación lógica de cliente (Phone: {}).", id, phoneNumber);
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono
                        .error(new CustomException("No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(phone -> clientService.findById(id)
                        .switchIfEmpty(
                                Mono.error(new CustomException("Cliente no encontrado: " + id, HttpStatus.NOT_FOUND)))
                        .flatMap(client -> {
                            if (!phone.getId().equals(client.getBusinessPhoneId())) {
                                return Mono.error(new CustomException("El cliente no pertenece al número indicado",
                                        HttpStatus.FORBIDDEN));
                            }
                            // Returning the service Mono directly means the response completes
                            // only when the delete itself completes, and any delete error reaches
                            // the caller.
                            return clientService.delete(id);
                        }));
    }
}
