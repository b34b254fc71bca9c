package com.lanvedor.campaign.interceptors;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * Interceptor que loguea automáticamente cada petición HTTP:
 * - Método, ruta, query params
 * - Status code de la respuesta
 * - Duración de la petición en ms
 * - IP del cliente (con soporte para reverse proxy / X-Forwarded-For)
 *
 * Al ser un WebFilter, funciona con todos los endpoints automáticamente
 * sin necesidad de anotaciones en los controllers.
 */
@Component
@Order(1)
public class AuditingWebFilter implements WebFilter {

    private static final Logger log = LoggerFactory.getLogger(AuditingWebFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Captured before the chain runs so the logged duration covers every downstream filter and
        // the handler, measured in wall-clock milliseconds.
        long startTime = System.currentTimeMillis();
        ServerHttpRequest request   = exchange.getRequest();

        // ── Datos del request ────────────────────────────────────────────────
        String method       = request.getMethod() != null ? request.getMethod().name() : "UNKNOWN";
        String path         = request.getURI().getPath();
        // Built once and reused in the request, response and error lines so all three show the
        // same query text.
        String queryParams  = buildQueryString(request);
        String clientIp     = resolveClientIp(request);
        String contentType  = request.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
        String source       = request.getHeaders().getFirst("X-Source");
        String userAgent    = request.getHeaders().getFirst(HttpHeaders.USER_AGENT);

        // ── Log de entrada ───────────────────────────────────────────────────
        log.info("▶ REQUEST  [{} {}{}] | IP: {} | Content-Type: {} | X-Source: {} | UA: {}",
                method, path, queryParams, clientIp,
                contentType, source, userAgent);

        // ── Ejecutar la cadena y capturar respuesta ──────────────────────────
        return chain.filter(exchange)
                .doOnSuccess(v -> {
                    // Runs when the chain completes without an error signal; the status is read
                    // only at this point because it is set while the chain runs.
                    long duration = System.currentTimeMillis() - startTime;
                    // A status code with no HttpStatus constant resolves to null and is logged as
                    // "???", as is a response that has no status yet.
                    HttpStatus status = resolveStatus(exchange);
                    log.info("◀ RESPONSE [{} {}{}] | Status: {} | {}ms",
                            method, path, queryParams,
                            status != null ? status.value() : "???",
                            duration);
                })
                .doOnError(e -> {
                    // Errors get only the exception message and the elapsed time; no status is
                    // logged because the response may not have been written yet.
                    long duration = System.currentTimeMillis() - startTime;
                    log.error("✗ ERROR    [{} {}{}] | Error: {} | {}ms",
                            method, path, queryParams,
                            e.getMessage(), duration);
                });
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Construye el query string a partir de los query params del request. */
    private String buildQueryString(ServerHttpRequest request) {
        Map<String, List<String>> params = request.getQueryParams();
        // Returns an empty string, not "?", so a path without a query logs with no trailing
        // marker.
        if (params.isEmpty()) return "";
        // Repeated keys are joined with commas, so "a=1&a=2" is logged as "?a=1,2". Values are
        // logged as stored, without re-encoding.
        String qs = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + String.join(",", e.getValue()))
                .collect(Collectors.joining("&"));
        return "?" + qs;
    }

    /**
     * Resuelve la IP real del cliente considerando headers de proxy:
     * X-Forwarded-For > remoteAddress
     */
    private String resolveClientIp(ServerHttpRequest request) {
        // X-Forwarded-For is taken as sent, with no check of where it came from, so the logged IP
        // is whatever the first entry says.
        String forwarded = request.getHeaders().getFirst("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank()) {
            // Puede ser una lista "clientIp, proxy1, proxy2" → toma la primera
            return forwarded.split(",")[0].trim();
        }
        // Any failure while reading the remote address is logged as "unknown" so that auditing
        // never breaks the request.
        try {
            InetSocketAddress remote = request.getRemoteAddress();
            if (remote == null || remote.getAddress() == null) return "unknown";
            return remote.getAddress().getHostAddress();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Resuelve el status HTTP de la respuesta. Null si la respuesta aún no está disponible. */
    private HttpStatus resolveStatus(ServerWebExchange exchange) {
        try {
            // Guarded because reading the status must not throw inside the success callback.
            HttpStatusCode statusCode = exchange.getResponse().getStatusCode();
            return statusCode != null ? HttpStatus.resolve(statusCode.value()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
