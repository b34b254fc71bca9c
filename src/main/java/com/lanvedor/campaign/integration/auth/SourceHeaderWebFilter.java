/*
 * Decides for each request whether integration traffic reaches the rest of the chain. It first
 * reads the security context reactively, and only after that checks the X-Source header against
 * the allowed-source repository. Both checks finish before any handler runs.
 */
package com.lanvedor.campaign.integration.auth;

import com.lanvedor.campaign.repository.AllowedSourceRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Filtro WebFlux de las rutas de integración (/api/integration/**, salvo el webhook y las
 * peticiones OPTIONS de CORS).
 *
 * Corre después de la autenticación: la petición debe venir autenticada (API key o JWT), y si trae
 * la cabecera X-Source, su valor debe estar registrado y activo en la lista de orígenes permitidos.
 */
@Slf4j
@RequiredArgsConstructor
public class SourceHeaderWebFilter implements WebFilter {

    private static final String SOURCE_HEADER = "X-Source";
    private static final String INTEGRATION_PATH = "/api/integration/";
    private static final String WEBHOOK_PATH = "/api/integration/webhook/";

    private final AllowedSourceRepository allowedSourceRepository;

    @NonNull
    @Override
    public Mono<Void> filter(@NonNull ServerWebExchange exchange, @NonNull WebFilterChain chain) {
        // Uses the path within the application, so a context path does not stop the prefix checks
        // from matching.
        String path = exchange.getRequest().getPath().pathWithinApplication().value();
        // For example, /api/integration/webhook/x skips every check, /api/integration/send is
        // checked, and /api/other passes.
        if (!path.startsWith(INTEGRATION_PATH) || path.startsWith(WEBHOOK_PATH)
                || exchange.getRequest().getMethod() == HttpMethod.OPTIONS) {
            return chain.filter(exchange);
        }
        // Read before subscribing so the lambdas below can capture it; it is null when the header
        // is absent.
        String source = exchange.getRequest().getHeaders().getFirst(SOURCE_HEADER);

        // An empty security context, or an Authentication whose isAuthenticated is false, both
        // make hasElement emit false.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(Authentication::isAuthenticated)
            .hasElement()
            .flatMap(authenticated -> {
                if (!authenticated) {
                    log.warn("⛔ [X-SOURCE] Petición de integración sin autenticación: {}", path);
                    return reject(exchange, HttpStatus.UNAUTHORIZED);
                }
                // A request with no X-Source is allowed, so authentication alone is enough then.
                if (source == null || source.isBlank()) {
                    return chain.filter(exchange);
                }
                // Upper-cased first, so "crm" and "CRM" look up the same name.
                return allowedSourceRepository.findActiveByName(source.toUpperCase())
                    .hasElement()
                    .flatMap(allowed -> {
                        if (!allowed) {
                            log.warn("⛔ [X-SOURCE] Origen '{}' no registrado o inactivo.", source);
                            return reject(exchange, HttpStatus.FORBIDDEN);
                        }
                        return chain.filter(exchange);
                    });
            });
    }

    /**
     * Sets the status and completes the response with no body. The chain is not called, so no
     * handler runs.
     */
    private Mono<Void> reject(ServerWebExchange exchange, HttpStatus status) {
        exchange.getResponse().setStatusCode(status);
        return exchange.getResponse().setComplete();
    }
}
