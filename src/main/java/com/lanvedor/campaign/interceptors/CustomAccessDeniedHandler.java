/*
 * Answers authorization failures in the reactive security chain with a 403 status and a JSON
 * ApiResponse body carrying a fixed message. The body is serialized lazily when the response write
 * subscribes to it.
 */
package com.lanvedor.campaign.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.config.ApiResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.server.authorization.ServerAccessDeniedHandler;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class CustomAccessDeniedHandler implements ServerAccessDeniedHandler {

    /**
     * One default-configured mapper per bean, reused for every denied request.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, AccessDeniedException denied) {
        // Establecer el código HTTP 403 Forbidden
        exchange.getResponse().setStatusCode(HttpStatus.FORBIDDEN);
        // Status and content type are set before writeWith, because the response headers are
        // committed once the body starts writing.
        exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);

        // The detail of the AccessDeniedException is not used; every denial gets the same message.
        ApiResponse<Object> apiResponse = ApiResponse.error(HttpStatus.FORBIDDEN.value(), "Acceso denegado");

        // If serialization fails, the 403 status and JSON content type still go out with an empty
        // body.
        return exchange.getResponse().writeWith(Mono.fromSupplier(() -> {
            try {
                // Convertir la respuesta en bytes para escribir en el cuerpo
                byte[] bytes = objectMapper.writeValueAsBytes(apiResponse);
                return exchange.getResponse().bufferFactory().wrap(bytes);
            } catch (IOException e) {
                // En caso de error, devolver un cuerpo vacío
                return exchange.getResponse().bufferFactory().wrap(new byte[0]);
            }
        }));
    }
}
