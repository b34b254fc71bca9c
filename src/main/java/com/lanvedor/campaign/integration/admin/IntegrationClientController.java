/*
 * Exposes admin REST endpoints that create, list, read, update and delete integration clients,
 * plus an endpoint that regenerates a client's API key. Every endpoint delegates directly to
 * IntegrationClientService and returns its Mono or Flux unchanged. The controller holds no state
 * of its own. Bodies are checked with @Valid, and a failed check surfaces as
 * WebExchangeBindException, which the global handler turns into a 400 listing the field errors.
 */
package com.lanvedor.campaign.integration.admin;

import com.lanvedor.campaign.dto.CreateIntegrationClientDto;
import com.lanvedor.campaign.dto.IntegrationClientDto;
import com.lanvedor.campaign.dto.UpdateIntegrationClientDto;
import com.lanvedor.campaign.service.services.IntegrationClientService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/admin/integration-clients")
@RequiredArgsConstructor
public class IntegrationClientController {

    private final IntegrationClientService integrationClientService;

    /**
     * A successful creation responds with 201 instead of the default 200.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<IntegrationClientDto> create(@Valid @RequestBody CreateIntegrationClientDto request) {
        // Only the client name is logged; no other request field is written to the log.
        log.info("🆕 [ADMIN] Creando cliente de integración: {}", request.getName());
        return integrationClientService.create(request);
    }

    @GetMapping
    public Flux<IntegrationClientDto> findAll() {
        return integrationClientService.findAll();
    }

    /**
     * What an unknown id produces is decided entirely by the service; this method adds no
     * not-found handling.
     */
    @GetMapping("/{id}")
    public Mono<IntegrationClientDto> findById(@PathVariable Long id) {
        return integrationClientService.findById(id);
    }

    @PutMapping("/{id}")
    public Mono<IntegrationClientDto> update(@PathVariable Long id,
            @Valid @RequestBody UpdateIntegrationClientDto request) {
        log.info("✏️ [ADMIN] Actualizando cliente de integración ID: {}", id);
        return integrationClientService.update(id, request);
    }

    /**
     * Responds 204 with an empty body once the service's Mono completes.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🗑️ [ADMIN] Eliminando cliente de integración ID: {}", id);
        return integrationClientService.delete(id);
    }

    @PostMapping("/{id}/regenerate-key")
    public Mono<IntegrationClientDto> regenerateKey(@PathVariable Long id) {
        log.info("🔑 [ADMIN] Regenerando API Key para cliente ID: {}", id);
        return integrationClientService.regenerateApiKey(id);
    }
}
