/*
 * Authenticates WebFlux requests that carry an X-API-KEY header by looking up an active
 * integration client for that key. On a match, the rest of the chain runs with an
 * ApiKeyAuthenticationToken written into the Reactor context. With no header, a blank header or no
 * match, the chain runs without it.
 */
package com.lanvedor.campaign.integration.auth;

import com.lanvedor.campaign.repository.IntegrationClientRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Filtro WebFlux para autenticación por API Key.
 *
 * Lee el header X-API-KEY, valida el cliente activo en DB y pobla el ReactiveSecurityContextHolder
 * con un ApiKeyAuthenticationToken si el cliente es válido.
 */
@Slf4j
@RequiredArgsConstructor
public class ApiKeyWebFilter implements WebFilter {

    private static final String API_KEY_HEADER = "X-API-KEY";

    private final IntegrationClientRepository integrationClientRepository;

    @NonNull
    @Override
    public Mono<Void> filter(@NonNull ServerWebExchange exchange, @NonNull WebFilterChain chain) {
        var apiKeyHeader = exchange.getRequest().getHeaders().getFirst(API_KEY_HEADER);

        // Requests without a usable key skip the repository lookup entirely.
        if (apiKeyHeader == null || apiKeyHeader.isBlank()) {
            return chain.filter(exchange);
        }

        // The true/false signal makes the chain run exactly once. chain.filter completes empty, so
        // without thenReturn the defaultIfEmpty branch would mistake a successful request for a
        // failed lookup and filter it a second time.
        return integrationClientRepository.findActiveByApiKey(apiKeyHeader)
            .flatMap(client -> {
                log.debug("✅ [API-KEY] Cliente '{}' autenticado para URI: {}",
                    client.getPreferredUsername(), exchange.getRequest().getURI());
                var token = new ApiKeyAuthenticationToken(apiKeyHeader, client.getPreferredUsername(), client.getId());
                return chain.filter(exchange)
                    .contextWrite(ReactiveSecurityContextHolder.withAuthentication(token))
                    .thenReturn(true);
            })
            .defaultIfEmpty(false)
            .flatMap(authenticated -> {
                if (!authenticated) {
                    log.warn("⚠️ [API-KEY] Key inválido o cliente inactivo para URI: {}", exchange.getRequest().getURI());
                    return chain.filter(exchange);
                }
                // The chain already ran inside the first flatMap, so this only completes the
                // filter.
                return Mono.empty();
            });
    }
}
