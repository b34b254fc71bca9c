/*
 * Turns exceptions thrown while serving a WebFlux request into a JSON error response and records
 * each one in the database. Each @ExceptionHandler method picks an HTTP status, a short error
 * title, a client-facing message and a code, then passes them to buildAndSaveResponse. That method
 * builds the body map, saves an IncomingApiErrorLog through the reactive repository, and only then
 * emits the response. Spring chooses the handler whose declared type is closest to the thrown
 * exception, so the Exception and Throwable handlers catch whatever no more specific handler
 * matches.
 */
package com.lanvedor.campaign.exceptions;

import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.entity.IncomingApiErrorLog;
import com.lanvedor.campaign.repository.IncomingApiErrorLogRepository;

import io.netty.handler.timeout.ReadTimeoutException;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.codec.DecodingException;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class GlobalExceptionHandler {

    /**
     * Reactive repository used by buildAndSaveResponse; every handler here ends in its save call
     * before anything is emitted.
     */
    private final IncomingApiErrorLogRepository incomingApiErrorLogRepository;

    /**
     * Maneja errores de validación (@Valid).
     */
    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleValidationExceptions(
            WebExchangeBindException ex, ServerWebExchange exchange) {
        // Only field-level errors are joined, as "field: message" pairs separated by commas, for
        // example "name: must not be blank, url: must not be null"; object-level errors from the
        // binding result are not included.
        String errors = ex.getBindingResult().getFieldErrors().stream()
                .map(error -> error.getField() + ": " + error.getDefaultMessage())
                .collect(Collectors.joining(", "));

        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Validation Error", errors,
                "VALIDATION_ERROR");
    }

    /**
     * Maneja peticiones mal formadas (JSON inválido, etc).
     */
    @ExceptionHandler(ServerWebInputException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleInputException(
            ServerWebInputException ex, ServerWebExchange exchange) {
        log.error("⚠️ Input Exception: {}", ex.getMessage());

        // The reason can be null, in which case a fixed Spanish fallback message is sent instead.
        String msg = ex.getReason() != null ? ex.getReason() : "Petición mal formada";
        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Invalid Request", msg,
                "INVALID_INPUT");
    }

    @ExceptionHandler(DecodingException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleDecodingException(
            DecodingException ex, ServerWebExchange exchange) {
        log.error("⚠️ Decoding Exception: {}", ex.getMessage());
        // The decoder's own message goes only to the log; the client always gets the same fixed
        // description.
        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Malformed JSON",
                "La estructura del JSON es inválida o los tipos de datos no coinciden",
                "MALFORMED_JSON");
    }

    /**
     * Excepciones de negocio personalizadas.
     */
    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleCustomException(CustomException ex,
            ServerWebExchange exchange) {
        log.error("⚠️ Business Error: {}", ex.getMessage());
        // Status and code come from the exception itself, so a null code leaves the "code" key out
        // of the body.
        return buildAndSaveResponse(exchange, ex.getHttpStatus(), "Business Error", ex.getMessage(),
                ex.getCode());
    }

    /**
     * Template no encontrado.
     */
    @ExceptionHandler(TemplateNotFoundException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleTemplateNotFound(
            TemplateNotFoundException ex, ServerWebExchange exchange) {
        log.error("⚠️ Template Not Found: {}", ex.getMessage());
        return buildAndSaveResponse(exchange, HttpStatus.NOT_FOUND, "Not Found", ex.getMessage(),
                "TEMPLATE_NOT_FOUND");
    }

    /**
     * Excepciones de autorización/autenticación.
     */
    @ExceptionHandler(UnauthorizedException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleUnauthorized(UnauthorizedException ex,
            ServerWebExchange exchange) {
        log.error("⚠️ Unauthorized: {}", ex.getMessage());
        return buildAndSaveResponse(exchange, HttpStatus.UNAUTHORIZED, "Unauthorized",
                ex.getMessage(), "UNAUTHORIZED");
    }

    /**
     * Requests rejected by Spring Security access checks become 403 with a fixed message; the
     * exception detail is not sent to the client.
     */
    @ExceptionHandler(AccessDeniedException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleAccessDenied(AccessDeniedException ex,
            ServerWebExchange exchange) {
        return buildAndSaveResponse(exchange, HttpStatus.FORBIDDEN, "Forbidden",
                "No tienes permisos para realizar esta acción", "ACCESS_DENIED");
    }

    @ExceptionHandler(MetaApiException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleMetaApiException(MetaApiException ex,
            ServerWebExchange exchange) {
        HttpStatusCode metaStatus = ex.getStatus();
        // Only 4xx statuses reported by the Meta API are passed through; anything else, including
        // a null status, becomes 502. For example, 404 stays 404 and 500 becomes 502.
        HttpStatus status = (metaStatus != null && metaStatus.is4xxClientError())
                ? HttpStatus.resolve(metaStatus.value())
                : HttpStatus.BAD_GATEWAY;

        // HttpStatus.resolve returns null for a 4xx value with no enum constant, such as 499, so
        // that case also falls back to 502.
        if (status == null)
            status = HttpStatus.BAD_GATEWAY;

        log.error("⚠️ Meta API Error [{}]: {}", status, ex.getErrorBody());
        return buildAndSaveResponse(exchange, status, "Meta API Error", ex.getErrorBody(),
                "META_API_ERROR");
    }

    @ExceptionHandler(WebClientRequestException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleWebClientRequestException(
            WebClientRequestException ex, ServerWebExchange exchange) {
        // A read timeout is recognised either by the direct cause type or, when it is wrapped
        // deeper, by its class name appearing in the message text.
        boolean isTimeout = (ex.getCause() instanceof ReadTimeoutException)
                || (ex.getMessage() != null && ex.getMessage().contains("ReadTimeoutException"));

        String message = isTimeout ? "El servicio externo no respondio a tiempo. Intente nuevamente."
                : "Error de conexion con el servicio externo: " + ex.getMostSpecificCause().getMessage();

        // Timeouts map to 504 and every other connection failure to 502; both use the
        // EXTERNAL_SERVICE_ERROR code.
        HttpStatus status = isTimeout ? HttpStatus.GATEWAY_TIMEOUT : HttpStatus.BAD_GATEWAY;

        log.error("⚠️ WebClientRequestException [{}]: {}", status, message);
        return buildAndSaveResponse(exchange, status, isTimeout ? "Gateway Timeout" : "Bad Gateway", message,
                "EXTERNAL_SERVICE_ERROR");
    }

    /**
     * Excepción genérica.
     */
    @ExceptionHandler(java.lang.Exception.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleGlobalException(java.lang.Exception ex,
            ServerWebExchange exchange) {
        log.error("❌ Unhandled Exception: ", ex);
        // A fixed message is returned to the client. The exception itself is logged above.
        String message = "Ocurrió un error inesperado en el servidor";
        return buildAndSaveResponse(exchange, HttpStatus.INTERNAL_SERVER_ERROR,
                "Internal Server Error", message, "INTERNAL_SERVER_ERROR");
    }

    /**
     * Throwable para capturar errores fatales.
     */
    @ExceptionHandler(Throwable.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleThrowable(Throwable ex,
            ServerWebExchange exchange) {
        // Reached only for throwables that are not Exceptions, such as Errors, because any
        // Exception subclass matches the handler above first.
        log.error("🚨 Critical Error: ", ex);
        return buildAndSaveResponse(exchange, HttpStatus.INTERNAL_SERVER_ERROR,
                "Critical Server Error", "Error crítico procesando la solicitud", "CRITICAL_ERROR");
    }

    /**
     * Centraliza la construcción de la respuesta JSON y la persistencia del log de error en BD.
     */
    private Mono<ResponseEntity<Map<String, Object>>> buildAndSaveResponse(
            ServerWebExchange exchange, HttpStatus status, String error, String message,
            String code) {
        // A plain HashMap, so key order in the JSON is not fixed; the timestamp is server local
        // time without a zone.
        Map<String, Object> response = new HashMap<>();
        response.put("timestamp", LocalDateTime.now());
        response.put("status", status.value());
        response.put("error", error);
        response.put("message", message);
        if (code != null)
            response.put("code", code);

        // The path comes from the URI without its query string, so query parameters never reach
        // the stored log.
        String method = exchange.getRequest().getMethod().name();
        String path = exchange.getRequest().getURI().getPath();
        // Stays UNKNOWN when either the remote address or its resolved InetAddress is missing.
        String clientIp = "UNKNOWN";
        if (exchange.getRequest().getRemoteAddress() != null
                && exchange.getRequest().getRemoteAddress().getAddress() != null) {
            clientIp = exchange.getRequest().getRemoteAddress().getAddress().getHostAddress();
        }

        // Construir el objeto de log de error de forma unificada
        IncomingApiErrorLog errorLog = IncomingApiErrorLog.builder().method(method).path(path)
                .clientIp(clientIp).errorMessage(message).statusCode(status.value())
                .createdAt(LocalDateTime.now()).build();

        // Si la respuesta ya fue committed, no podemos escribir más en el stream.
        // SIEMPRE guardamos el log de error en DB aunque no se pueda escribir el body.
        if (exchange.getResponse().isCommitted()) {
            log.warn("⚠️ [EXCEPTION-HANDLER] Respuesta ya committed para {} {} — omitiendo " +
                    "respuesta de error", method, path);
            // The chain ends with Mono.empty, so no ResponseEntity is emitted here. In both
            // branches doOnSuccess and doOnError only log and do not change the save's outcome. In
            // the normal branch below, thenReturn emits the response entity only after the save
            // signals completion.
            return incomingApiErrorLogRepository.save(errorLog)
                    .doOnSuccess(saved -> log.info(
                            "💾 [INCOMING API ERROR] Log guardado para {} {}", method, path))
                    .doOnError(e -> log.error("❌ Failed to save IncomingApiErrorLog: {}",
                            e.getMessage()))
                    .then(Mono.empty());
        }

        // Esperamos a que la operación de guardado termine antes de responder
        return incomingApiErrorLogRepository.save(errorLog)
                .doOnSuccess(saved -> log.info(
                        "💾 [INCOMING API ERROR] Log guardado para {} {}", method, path))
                .doOnError(e -> log.error("❌ Failed to save IncomingApiErrorLog: {}",
                        e.getMessage()))
                .thenReturn(ResponseEntity.status(status).header("Content-Type", "application/json")
                        .body(response));
    }
}
