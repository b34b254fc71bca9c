/*
 * Turns an authentication failure in the reactive security chain into a 401 response whose JSON
 * body is built with ApiResponse.error. The message is chosen by reading the exception text, and
 * the body is serialized only when the response write subscribes to it.
 */
package com.lanvedor.campaign.interceptors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.config.ApiResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.ServerAuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class CustomAuthenticationEntry implements ServerAuthenticationEntryPoint {

    /**
     * A single mapper held per bean and reused for every failed request; it is built with new, so
     * it carries default settings only.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public Mono<Void> commence(ServerWebExchange exchange, AuthenticationException authException) {
        exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
        exchange.getResponse().getHeaders().setContentType(MediaType.APPLICATION_JSON);

        String mensaje = "No autorizado.";
        // The match ignores case, so a message such as "Jwt expired at ..." upper-cases to contain
        // "JWT EXPIRED" and yields "Token caducado"; any other text keeps the generic message.
        if (authException.getMessage().toUpperCase().contains("JWT EXPIRED")) {
            mensaje = "Token caducado";
        }

        ApiResponse<Object> apiResponse = ApiResponse.error(HttpStatus.UNAUTHORIZED.value(), mensaje);


        // The supplier runs only when writeWith subscribes, so serialization happens after status
        // and content type are already set on the response.
        return exchange.getResponse().writeWith(Mono.fromSupplier(() -> {
            try {
                // Convertir la respuesta en bytes para escribir en el cuerpo
                byte[] bytes = objectMapper.writeValueAsBytes(apiResponse);
                return exchange.getResponse().bufferFactory().wrap(bytes);
            } catch (IOException e) {
                // On a serialization failure the 401 status and JSON content type still go out,
                // but with a zero-length body.
                return exchange.getResponse().bufferFactory().wrap(new byte[0]); // En caso de que ocurra un error se retorna un cuerpo vacio
            }
        }));
    }
}
