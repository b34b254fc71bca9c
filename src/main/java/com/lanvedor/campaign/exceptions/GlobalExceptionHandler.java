/*
 * Turns exceptions raised while serving web requests into JSON error responses and records each
 * one as an IncomingApiErrorLog row. Each handler picks an HTTP status, a short error title and a
 * message, plus an optional code and detail map, then calls buildAndSaveResponse. That helper
 * builds the body map and reads the method, path and client IP from the exchange. It saves the log
 * through the reactive repository and emits the response only after the save completes. If the
 * response is already committed, the log is still saved but no body is emitted.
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
import org.springframework.validation.FieldError;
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
     * Reactive repository that every handler writes to through buildAndSaveResponse, one row per
     * handled error.
     */
    private final IncomingApiErrorLogRepository incomingApiErrorLogRepository;


    /* ===== Validaciones de @Valid (WebExchangeBind) ===== */
    @ExceptionHandler(WebExchangeBindException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleValidationExceptions(WebExchangeBindException ex, ServerWebExchange exchange) {
        // Collectors.toMap rejects null values, so a missing default message becomes "invalid".
        // When a field has several errors, the merge function keeps the first message seen.
        Map<String, Object> fields = ex.getBindingResult().getFieldErrors().stream()
                .collect(Collectors.toMap(
                        FieldError::getField,
                        fe -> fe.getDefaultMessage() != null ? fe.getDefaultMessage() : "invalid",
                        (a, b) -> a
                ));
        // Gives a flat summary such as "email: must not be blank, age: must be positive". The
        // order follows the HashMap built above, not the order in which errors were reported.
        String errors = fields.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue())
                .collect(Collectors.joining(", "));
        // The same per-field map also goes into the body under detail.fields, so clients can read
        // errors by field as well as from the summary string.
        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Validation Error", errors, "VALIDATION_ERROR", Map.of("fields", fields));
    }

    /* ===== Malformed JSON / Input Exception ===== */
    @ExceptionHandler(ServerWebInputException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleInputException(ServerWebInputException ex, ServerWebExchange exchange) {
        log.error("⚠️ Input Exception: {}", ex.getMessage());
        // getReason() carries the framework's description of the bad input; the Spanish fallback
        // only applies when it is absent.
        String msg = ex.getReason() != null ? ex.getReason() : "Petición mal formada";
        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Invalid Request", msg, "INVALID_REQUEST", null);
    }

    /* ===== JSON structure / Decoding Exception ===== */
    @ExceptionHandler(DecodingException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleDecodingException(DecodingException ex, ServerWebExchange exchange) {
        log.error("⚠️ Decoding Exception: {}", ex.getMessage());
        return buildAndSaveResponse(exchange, HttpStatus.BAD_REQUEST, "Malformed JSON",
                "La estructura del JSON es inválida o los tipos de datos no coinciden", "MALFORMED_JSON", null);
    }

    /* ===== Business Exceptions ===== */
    @ExceptionHandler(CustomException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleCustomException(CustomException ex, ServerWebExchange exchange) {
        // The BUSINESS_ERROR fallback is used only in the log line. The response gets ex.getCode()
        // as is, and a null code leaves the "code" key out.
        log.error("⚠️ Business Error [{}]: {}", ex.getCode() != null ? ex.getCode() : "BUSINESS_ERROR", ex.getMessage());
        return buildAndSaveResponse(exchange, ex.getHttpStatus(), "Business Error", ex.getMessage(), ex.getCode(), ex.getDetail());
    }

    @ExceptionHandler(TemplateNotFoundException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleTemplateNotFound(TemplateNotFoundException ex, ServerWebExchange exchange) {
        log.error("⚠️ Template Not Found: {}", ex.getMessage());
        // The four-argument overload passes no code or detail, so the body has only timestamp,
        // status, error and message.
        return buildAndSaveResponse(exchange, HttpStatus.NOT_FOUND, "Not Found", ex.getMessage());
    }

    @ExceptionHandler(UnauthorizedException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleUnauthorized(UnauthorizedException ex, ServerWebExchange exchange) {
        log.error("⚠️ Unauthorized: {}", ex.getMessage());
        return buildAndSaveResponse(exchange, HttpStatus.UNAUTHORIZED, "Unauthorized", ex.getMessage());
    }

    @ExceptionHandler(AccessDeniedException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleAccessDenied(AccessDeniedException ex, ServerWebExchange exchange) {
        // A fixed message is returned instead of the exception text, and no error-level log is
        // written here.
        return buildAndSaveResponse(exchange, HttpStatus.FORBIDDEN, "Forbidden", "No tienes permisos para realizar esta acción");
    }

    /* ===== External API Errors (OpenAI) ===== */
    @ExceptionHandler(OpenAIApiException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleOpenAIApiException(OpenAIApiException ex, ServerWebExchange exchange) {
        HttpStatusCode openAIStatus = ex.getStatus();
        // Only client-side statuses from OpenAI are passed through, for example 429 stays 429. A
        // 5xx such as 500, or a missing status, becomes 502 Bad Gateway.
        HttpStatus status = (openAIStatus != null && openAIStatus.is4xxClientError())
                ? HttpStatus.resolve(openAIStatus.value())
                : HttpStatus.BAD_GATEWAY;
        // HttpStatus.resolve returns null for a non-standard 4xx code, which would otherwise fail
        // later at status.value().
        if (status == null) status = HttpStatus.BAD_GATEWAY;

        log.error("⚠️ OpenAI API Error [{}]: {}", status, ex.getErrorBody());
        return buildAndSaveResponse(exchange, status, "OpenAI API Error", ex.getErrorBody());
    }

    /* ===== External API Errors (Meta/WhatsApp) ===== */
    @ExceptionHandler(MetaApiException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleMetaApiException(MetaApiException ex, ServerWebExchange exchange) {
        HttpStatusCode metaStatus = ex.getStatus();
        HttpStatus status = (metaStatus != null && metaStatus.is4xxClientError())
                ? HttpStatus.resolve(metaStatus.value())
                : HttpStatus.BAD_GATEWAY;
        if (status == null) status = HttpStatus.BAD_GATEWAY;

        log.error("⚠️ Meta API Error [{}]: {}", status, ex.getErrorBody());
        return buildAndSaveResponse(exchange, status, "Meta API Error", ex.getErrorBody());
    }

    /* ===== Network Errors (WebClient) ===== */
    @ExceptionHandler(WebClientRequestException.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleWebClientRequestException(WebClientRequestException ex, ServerWebExchange exchange) {
        // A read timeout is recognised either by the cause type or by the class name appearing in
        // the message text.
        boolean isTimeout = ex.getCause() instanceof ReadTimeoutException ||
                (ex.getMessage() != null && ex.getMessage().contains("ReadTimeoutException"));

        // A non-timeout failure includes the deepest cause's message, such as a connection-refused
        // text.
        String message = isTimeout
                ? "El servicio externo no respondio a tiempo. Intente nuevamente."
                : "Error de conexion con el servicio externo: " + ex.getMostSpecificCause().getMessage();

        HttpStatus status = isTimeout ? HttpStatus.GATEWAY_TIMEOUT : HttpStatus.BAD_GATEWAY;

        log.error("⚠️ WebClientRequestException [{}]: {}", status, message);
        return buildAndSaveResponse(exchange, status, isTimeout ? "Gateway Timeout" : "Bad Gateway", message);
    }

    /* ===== Global fallback ===== */
    @ExceptionHandler(Exception.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleGlobalException(Exception ex, ServerWebExchange exchange) {
        // Spring picks the most specific matching handler, so this one only runs for exceptions
        // that none of the handlers above declare.
        log.error("❌ Unhandled Exception: ", ex);

        // The exception's own message is returned to the client when it has one.
        String message = ex.getMessage() != null ? ex.getMessage() : "Ocurrió un error inesperado en el servidor";
        return buildAndSaveResponse(exchange, HttpStatus.INTERNAL_SERVER_ERROR, "Internal Server Error", message);
    }

    /* ===== Definitive fallback: catches everything, even JVM-level Errors ===== */
    @ExceptionHandler(Throwable.class)
    public Mono<ResponseEntity<Map<String, Object>>> handleThrowable(Throwable ex, ServerWebExchange exchange) {
        // This handler is reached only for Throwables that are not Exceptions, such as JVM Errors.
        log.error("🚨 Critical Error: ", ex);
        return buildAndSaveResponse(exchange, HttpStatus.INTERNAL_SERVER_ERROR, "Critical Server Error",
                "Error crítico procesando la solicitud");
    }

    /* ===== Helper para construir el Response Entity y guardar log ===== */
    private Mono<ResponseEntity<Map<String, Object>>> buildAndSaveResponse(ServerWebExchange exchange, HttpStatus status, String error, String message) {
        // Delegates with null code and detail, so neither key appears in the body.
        return buildAndSaveResponse(exchange, status, error, message, null, null);
    }

    private Mono<ResponseEntity<Map<String, Object>>> buildAndSaveResponse(ServerWebExchange exchange, HttpStatus status, String error, String message, String code, Map<String,Object> detail) {
        // HashMap accepts null values, so a null message still produces a "message" key.
        Map<String, Object> response = new HashMap<>();
        response.put("timestamp", LocalDateTime.now());
        response.put("status", status.value());
        response.put("error", error);
        response.put("message", message);
        if (code != null) {
            response.put("code", code);
        }
        if (detail != null) {
            response.put("detail", detail);
        }

        String method = exchange.getRequest().getMethod().name();
        String path = exchange.getRequest().getURI().getPath();
        String clientIp = "UNKNOWN";
        // The remote address, or its resolved InetAddress, can be absent, for example with an
        // unresolved socket address. In that case "UNKNOWN" is kept.
        if (exchange.getRequest().getRemoteAddress() != null && exchange.getRequest().getRemoteAddress().getAddress() != null) {
            clientIp = exchange.getRequest().getRemoteAddress().getAddress().getHostAddress();
        }

        IncomingApiErrorLog errorLog = IncomingApiErrorLog.builder()
                .method(method)
                .path(path)
                .clientIp(clientIp)
                .errorMessage(message)
                .statusCode(status.value())
                .createdAt(LocalDateTime.now())
                .build();

        // Si la respuesta ya fue committed, solo se guarda el log y se omite la respuesta de error.
        if (exchange.getResponse().isCommitted()) {
            // Once headers and status have been sent, a new status and body can't be written, so
            // the Mono completes empty after the save.
            log.warn("⚠️ [EXCEPTION-HANDLER] Respuesta ya committed para {} {} — omitiendo respuesta de error", method, path);
            return incomingApiErrorLogRepository.save(errorLog)
                    .doOnSuccess(saved -> log.info("💾 [INCOMING API ERROR] Log guardado para {} {}", method, path))
                    .doOnError(e -> log.error("❌ Failed to save IncomingApiErrorLog: {}", e.getMessage()))
                    .then(Mono.empty());
        }

        // thenReturn emits the ResponseEntity only after the save signals completion. Any error
        // from save is logged by doOnError and then passed downstream.
        return incomingApiErrorLogRepository.save(errorLog)
                .doOnSuccess(saved -> log.info("💾 [INCOMING API ERROR] Log guardado para {} {}", method, path))
                .doOnError(e -> log.error("❌ Failed to save IncomingApiErrorLog: {}", e.getMessage()))
                .thenReturn(ResponseEntity.status(status)
                        .header("Content-Type", "application/json")
                        .body(response));
    }
}
