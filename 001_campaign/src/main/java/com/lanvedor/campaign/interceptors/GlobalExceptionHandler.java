/*
 * Translates exceptions thrown while a controller call is handled into HTTP responses, mostly
 * ApiResponse envelopes wrapped in Mono. Spring picks the handler declared for the closest
 * superclass of the thrown exception, so the specific handlers win and RuntimeException and then
 * Exception act as fallbacks. Security failures raised in the filter chain before any controller
 * runs are not seen here; they go to the handlers wired in WebSecurityConfig.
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

    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleValidationExceptions(WebExchangeBindException ex) {
        // Maps field name to message; when one field has several violations, put keeps only the
        // last one seen.
        Map<String, String> errors = new HashMap<>();
        log.warn("Errores de validación: {}", ex.getMessage());

        ex.getBindingResult().getAllErrors().forEach(error -> {
            // Hacemos un cast a FieldError
            String fieldName = ((FieldError) error).getField();
            String errorMessage = error.getDefaultMessage();
            errors.put(fieldName, errorMessage);
        });

        // Validation failures are answered with 406 Not Acceptable in both the body code and the
        // HTTP status, with the field map as payload.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.NOT_ACCEPTABLE.value(), errors);
        return Mono.just(new ResponseEntity<>(response, HttpStatus.NOT_ACCEPTABLE));
    }

    @ExceptionHandler(AccessDeniedException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAccessDeniedException(AccessDeniedException ex) {
        log.warn("Acceso denegado: {}", ex.getMessage());

        ApiResponse<Object> response = ApiResponse.errorAuth(
                HttpStatus.FORBIDDEN.value(),
                "No tienes permiso para realizar esta acción."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.FORBIDDEN));
    }

    @ExceptionHandler(AuthenticationException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAuthenticationException(AuthenticationException ex) {
        // The detailed cause stays in the log; the body carries only a generic
        // authentication-error text with 401.
        log.warn("Fallo de autenticación: {}", ex.getMessage());

        ApiResponse<Object> response = ApiResponse.errorAuth(
                HttpStatus.UNAUTHORIZED.value(),
                "Error de autenticación."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.UNAUTHORIZED));
    }

    /**
     * Unlike the other handlers, this returns a bare ResponseEntity with a map holding a single
     * message key instead of an ApiResponse, so clients see a different body shape for a missing
     * template.
     */
    @ExceptionHandler(TemplateNotFoundException.class)
    public ResponseEntity<Map<String, String>> handleTemplateNotFoundException(TemplateNotFoundException ex) {
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("message", ex.getMessage());

        return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND); // Solo el error 404 de la plantilla
    }

    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleCustomException(CustomException ex, ServerWebExchange exchange) {

        // Status and text come from the exception itself, so each thrower chooses its own code.
        // Nothing is logged here.
        ApiResponse<Object> response = ApiResponse.errorMessage(
                ex.getHttpStatus().value(),
                ex.getMessage()
        );

        return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
    }

    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleTimeout(ServerWebExchange exchange) {
        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.REQUEST_TIMEOUT.value(),
                "La solicitud ha tardado demasiado tiempo en procesarse."
        );
        return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
    }



    /**
     * Logs the full stack trace but sends a generic message, keeping internal details out of the
     * response body.
     */
    @ExceptionHandler(RuntimeException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleRuntime(RuntimeException ex, ServerWebExchange exchange) {
        log.error("ERROR de ejecución", ex);

        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Ha ocurrido un error inesperado."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Last resort for exceptions not matched above, such as checked ones. It uses the same 500
     * status as the runtime case, with a different message to tell the two apart.
     */
    @ExceptionHandler(Exception.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGeneral(Exception ex, ServerWebExchange exchange) {
        log.error("ERROR general", ex);

        ApiResponse<Object> response = ApiResponse.error(
                HttpStatus.INTERNAL_SERVER_ERROR.value(),
                "Error interno del servidor."
        );

        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }
}
