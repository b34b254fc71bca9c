/*
 * Maps exceptions from reactive controllers to HTTP responses, most of them wrapped in
 * ApiResponse.error with a matching status code. Spring picks the handler whose declared type is
 * closest to the thrown exception. Validation failures, template lookups, CustomException and
 * async timeouts each get their own status. Other RuntimeExceptions go to the RuntimeException
 * handler, and every remaining exception falls to the Exception handler; both log the error and
 * return a fixed 500 message.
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
        Map<String, String> errors = new HashMap<>();
        // Errors are keyed by field name through put, so when one field breaks several constraints
        // only the last message survives; a field failing two rules yields a single entry.
        ex.getBindingResult().getAllErrors().forEach((error) -> {
            String fieldName = ((FieldError) error).getField();
            String errorMessage = error.getDefaultMessage();
            errors.put(fieldName, errorMessage);
        });


        // Validation errors use 406 both inside the body and as the response status, with the
        // field-to-message map as the error payload.
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.NOT_ACCEPTABLE.value(), errors);
        return Mono.just(new ResponseEntity<>(response, HttpStatus.NOT_ACCEPTABLE));
    }

    /**
     * Catches checked exceptions and anything not matched more closely. It logs the full stack
     * trace, and the client receives only the fixed message, never the exception text.
     */
    @ExceptionHandler(Exception.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(Exception ex, ServerWebExchange exchange) {
        log.error("ERROR", ex);
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Same response as the Exception handler, but because RuntimeException is the closer match it
     * takes unchecked errors that no more specific handler claims.
     */
    @ExceptionHandler(RuntimeException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(RuntimeException ex, ServerWebExchange exchange) {
        log.error("ERROR", ex);
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Ha ocurrido un error, no se logró culminar el proceso.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.INTERNAL_SERVER_ERROR));
    }

    /**
     * Unlike the others, this returns a plain map with a single "message" key rather than an
     * ApiResponse, and the entity is returned directly instead of inside a Mono.
     */
    @ExceptionHandler(TemplateNotFoundException.class)
    public ResponseEntity<Map<String, String>> handleTemplateNotFoundException(TemplateNotFoundException ex) {
        Map<String, String> errorResponse = new HashMap<>();
        errorResponse.put("message", ex.getMessage());
        return new ResponseEntity<>(errorResponse, HttpStatus.NOT_FOUND);
    }

    /**
     * Both the body code and the HTTP status come from the exception itself, and its message is
     * passed to the client unchanged; nothing is logged here.
     */
    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleGlobalException(CustomException ex, ServerWebExchange exchange) {
        ApiResponse<Object> response = ApiResponse.error(ex.getHttpStatus().value(), ex.getMessage());
        return Mono.just(new ResponseEntity<>(response, ex.getHttpStatus()));
    }

    /**
     * The handler takes no exception parameter; the annotation alone selects it, and it always
     * answers 408 with a fixed message.
     */
    @ExceptionHandler(AsyncRequestTimeoutException.class)
    public Mono<ResponseEntity<ApiResponse<Object>>> handleAsyncRequestTimeoutException(ServerWebExchange exchange) {
        ApiResponse<Object> response = ApiResponse.error(HttpStatus.REQUEST_TIMEOUT.value(), "La solicitud ha tardado demasiado tiempo en procesarse.");
        return Mono.just(new ResponseEntity<>(response, HttpStatus.REQUEST_TIMEOUT));
    }
}
