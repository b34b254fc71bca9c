/*
 * Writes the JSON 401 reply that the security filter chain sends when a request to a protected
 * path lacks a valid JWT. It picks a message that tells an expired token apart from other
 * failures.
 */
package com.lanvedor.campaign.interceptors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.config.ApiResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class CustomAuthenticationEntry implements ServerAuthenticationEntryPoint {

    private static final Logger log = LoggerFactory.getLogger(CustomAuthenticationEntry.class);

    /**
     * A private default ObjectMapper, so any customisation of the application's Jackson setup does
     * not apply to these bodies.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Mono<Void> commence(ServerWebExchange exchange, AuthenticationException authException) {
        ServerHttpResponse response = exchange.getResponse();
        response.setStatusCode(HttpStatus.UNAUTHORIZED);
        response.getHeaders().setContentType(MediaType.APPLICATION_JSON);

        log.warn("Fallo de autenticación: {}", authException.getMessage());

        // The test is case-insensitive by uppercasing: a message such as "Jwt expired at ..."
        // becomes "JWT EXPIRED AT ..." and yields the expired-token text. A null message gives the
        // generic one.
        String mensaje = (authException.getMessage() != null &&
                authException.getMessage().toUpperCase().contains("JWT EXPIRED"))
                ? "Token caducado"
                : "No autorizado.";

        ApiResponse<Object> apiResponse = ApiResponse.errorAuth(HttpStatus.UNAUTHORIZED.value(), mensaje);

        try {
            byte[] bytes = objectMapper.writeValueAsBytes(apiResponse);
            DataBuffer buffer = response.bufferFactory().wrap(bytes);
            return response.writeWith(Mono.just(buffer));
        } catch (JsonProcessingException e) {
            log.error("Error al serializar respuesta de autenticación", e);
            response.setStatusCode(HttpStatus.INTERNAL_SERVER_ERROR);
            return response.setComplete();
        }
    }
}
