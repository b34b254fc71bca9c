/*
 * Maps exceptions thrown by WebFlux controllers to HTTP responses with an ApiResponse body, one
 * handler per exception type. Spring picks the handler whose declared type is closest to the
 * thrown exception in its class hierarchy. So the AccessDeniedException and
 * AuthenticationException handlers win over the RuntimeException one, and the Exception handler
 * catches only what no other handler matches. Validation, authorization and authentication
 * failures are logged at warn, and unexpected ones at error with the stack trace. The
 * template-not-found handler alone returns a plain map body rather than ApiResponse.
 */
package com.lanvedor.campaign.interceptors;

import com.lanvedor.campaign.config.ApiResponse;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.exceptions.TemplateNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    // ------------------------------------------------------------
    // 1) Validaciones de @Valid, @Validated, WebExchangeBind
    // ------------------------------------------------------------
    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleValidationExceptions(WebExchangeBindException ex) {
        // Maps field name to message; if one field fails several constraints, the last error
        // visited overwrites the earlier ones, so at most one message per field is returned.
        Map<String, String> errors = new HashMap<>();

        log.warn("Errores de validación: {}", ex.getMessage());

        ex.getBindingResult().getAllErrors().forEach(error -> {
            String fieldName = ((FieldError) error).getField();
            String errorMessage = error.getDefaultMessage();
            errors.put(fieldName, errorMessage);
        });

        // Validation failures answer 406 Not Acceptable, with the field map as the error payload.
        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.NOT_ACCEPTABLE.value(),
                errors
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.NOT_ACCEPTABLE));
    }

    // ------------------------------------------------------------
    // 2) Errores de autorización (403)
    // ------------------------------------------------------------
    @ExceptionHandler(AccessDeniedException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAccessDeniedException(AccessDeniedException ex) {

        log.warn("Acceso denegado: {}", ex.getMessage());

        // errorAuth carries a fixed message, so the exception text reaches only the log and not
        // the client.
        ApiResponse<Object> response = ApiResponse.errorAuth(
                HttpStatus.FORBIDDEN.value(),
                "No tienes permiso para realizar esta acción."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.FORBIDDEN));
    }

    // ------------------------------------------------------------
    // 3) Errores de autenticación (401)
    // ------------------------------------------------------------
    @ExceptionHandler(AuthenticationException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAuthenticationException(AuthenticationException ex) {

        log.warn("Fallo de autenticación: {}", ex.getMessage());

        // Same pattern as the 403 handler with status 401; the response hides the exception
        // detail.
        ApiResponse<Object> response = ApiResponse.errorAuth(
                HttpStatus.UNAUTHORIZED.value(),
                "Error de autenticación."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.UNAUTHORIZED));
    }

    // ------------------------------------------------------------
    // 4) Tus excepciones personalizadas (CustomException)
    // ------------------------------------------------------------
    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleCustomException(CustomException ex, ServerWebExchange exchange) {

        // Both status and message come from the exception, so each CustomException decides its own
        // HTTP code; nothing is logged here.
        ApiResponse<Object> response = ApiResponse.errorMessage(
                ex.getHttpStatus().value(),
                ex.getMessage()
        );

        return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
    }

    /**
     * Returns a ResponseEntity directly instead of a Mono, with a bare map holding only "message"
     * and status 404, outside the ApiResponse envelope.
     */
    @ExceptionHandler(TemplateNotFoundException.class)
    public ResponseEntity<Map<String, String>> handleTemplateNotFoundException(TemplateNotFoundException ex) {
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("message", ex.getMessage());
        return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND);
    }

    // ------------------------------------------------------------
    // 5) Timeouts reactivos (AsyncRequestTimeoutException)
    // ------------------------------------------------------------
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleTimeout(ServerWebExchange exchange) {

        // Not logged; the client gets 408 with a fixed message.
        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.REQUEST_TIMEOUT.value(),
                "La solicitud ha tardado demasiado tiempo en procesarse."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
    }

    // ------------------------------------------------------------
    // 6) Errores inesperados (500)
    // ------------------------------------------------------------
    @ExceptionHandler(RuntimeException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleRuntime(RuntimeException ex, ServerWebExchange exchange) {

        // Logs the full stack trace, but the client only gets a generic 500 message.
        log.error("ERROR de ejecución", ex);

        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Ha ocurrido un error inesperado."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    // ------------------------------------------------------------
    // 7) Fallback genérico (todo lo demás)
    // ------------------------------------------------------------
    @ExceptionHandler(Exception.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGeneral(Exception ex, ServerWebExchange exchange) {

        // Reached only by non-runtime exceptions that no handler above matches, such as checked
        // exceptions; it gives the same 500 reply as handleRuntime with a different log line and
        // message.
        log.error("ERROR general", ex);

        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Error interno del servidor."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }
}
