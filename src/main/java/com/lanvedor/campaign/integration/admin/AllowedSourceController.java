/*
 * Exposes admin REST endpoints that create, list, read, update and delete allowed sources. Each
 * endpoint delegates directly to AllowedSourceService and returns its Mono or Flux unchanged. The
 * controller keeps no state of its own. Request bodies are checked with @Valid, and a failed check
 * raises WebExchangeBindException, which the global handler turns into a 400 response listing the
 * field errors.
 */
package com.lanvedor.campaign.integration.admin;

import com.lanvedor.campaign.dto.AllowedSourceDto;
import com.lanvedor.campaign.dto.CreateAllowedSourceDto;
import com.lanvedor.campaign.dto.UpdateAllowedSourceDto;
import com.lanvedor.campaign.service.services.AllowedSourceService;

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
@RequestMapping("/api/admin/allowed-sources")
@RequiredArgsConstructor
public class AllowedSourceController {

    private final AllowedSourceService allowedSourceService;

    /**
     * A successful creation responds with 201 instead of the default 200.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<AllowedSourceDto> create(@Valid @RequestBody CreateAllowedSourceDto request) {
        // Only the name is logged, read from the validated request before the service is called.
        log.info("🆕 [ADMIN] Registrando origen permitido: {}", request.getName());
        return allowedSourceService.create(request);
    }

    @GetMapping
    public Flux<AllowedSourceDto> findAll() {
        return allowedSourceService.findAll();
    }

    /**
     * What an unknown id produces is decided entirely by the service; this method adds no
     * not-found handling.
     */
    @GetMapping("/{id}")
    public Mono<AllowedSourceDto> findById(@PathVariable Long id) {
        return allowedSourceService.findById(id);
    }

    @PutMapping("/{id}")
    public Mono<AllowedSourceDto> update(@PathVariable Long id,
            @Valid @RequestBody UpdateAllowedSourceDto request) {
        log.info("✏️ [ADMIN] Actualizando origen permitido ID: {}", id);
        return allowedSourceService.update(id, request);
    }

    /**
     * Responds 204 with an empty body once the service's Mono completes.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🗑️ [ADMIN] Eliminando origen permitido ID: {}", id);
        return allowedSourceService.delete(id);
    }
}
