package com.lanvedor.campaign.integration.auth;

import com.lanvedor.campaign.repository.AllowedSourceRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class SourceValidationService {

    private final AllowedSourceRepository allowedSourceRepository;

    /**
     * Valida que el valor de X-Source esté registrado y activo.
     *
     * @param source Valor de la cabecera X-Source.
     * @return Mono con el nombre normalizado (uppercase), o error ResponseStatusException 403
     *         si falta o no está autorizado.
     */
    public Mono<String> validateAndNormalize(String source) {
        // A missing or whitespace-only header is rejected with 403 before any repository lookup.
        if (source == null || source.isBlank()) {
            log.warn("⛔ [X-SOURCE] Cabecera X-Source ausente o vacía en request de integración.");
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "X-Source header is required"));
        }

        // Upper-casing without a locale uses the default locale, which can change some letters,
        // e.g. the Turkish dotted i; stored names must match this normalized form.
        String normalized = source.toUpperCase();

        // An empty result means the source is unknown or inactive; both cases give the same 403.
        return allowedSourceRepository.findActiveByName(normalized)
            .map(allowed -> {
                log.debug("✅ [X-SOURCE] Origen '{}' autorizado (API-key).", normalized);
                return normalized;
            })
            .switchIfEmpty(Mono.defer(() -> {
                log.warn("⛔ [X-SOURCE] Origen '{}' no registrado o inactivo (API-key).", normalized);
                return Mono.error(new ResponseStatusException(
                        HttpStatus.FORBIDDEN,
                        "X-Source '" + normalized + "' is not registered or inactive"));
            }));
    }
}
