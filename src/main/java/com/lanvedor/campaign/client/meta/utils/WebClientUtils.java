/*
 * Runs a prepared WebClient request and records its outcome. A 2xx response is converted to the
 * requested type. For the "META" target, both successful and failed exchanges are stored as
 * MetaRawLog rows; other targets record only failures, as ApiErrorLog rows. Every non-2xx response
 * ends as a MetaApiException, and errors accepted by isNetworkError are retried with exponential
 * backoff. saveMetaRawLog turns bodies into JSON trees, pulls out the first returned message id
 * and reads the log source from the Reactor context. Its own failures are swallowed so they never
 * change the request's result.
 */
package com.lanvedor.campaign.client.meta.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.entity.ApiErrorLog;
import com.lanvedor.campaign.entity.MetaRawLog;
import com.lanvedor.campaign.repository.ApiErrorLogRepository;
import com.lanvedor.campaign.repository.MetaRawLogRepository;
import com.lanvedor.campaign.utils.CoreWebClientUtils;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Component
@RequiredArgsConstructor
@Slf4j
public class WebClientUtils {

    private final ApiErrorLogRepository apiErrorLogRepository;
    private final MetaRawLogRepository metaRawLogRepository;
    private final ObjectMapper objectMapper;

    /**
     * Maneja la respuesta de WebClient tanto para JSON (success/error) como para errores de red (timeout, connection reset).
     * Implementa un patrón genérico de reintento con backoff para fallos temporales.
     *
     * @param requestSpec  Especificación de la petición del WebClient.
     * @param responseType Clase del DTO de respuesta esperada.
     * @param logContext   Descripción amigable para el log.
     * @param apiTarget    Destino de la API (p. ej. "META") para loguear.
     * @param endpoint     El endpoint llamado.
     * @param method       El método HTTP (GET/POST).
     * @param requestBody  El objeto reqBody DTO enviado.
     * @param campaignId   ID de campaña opcional.
     * @param recipientPhone Teléfono opcional.
     * @param <T>          Tipo de la respuesta.
     * @return Mono con ResponseEntity genérica.
     */
    public <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext,
            String apiTarget,
            String endpoint,
            String method,
            Object requestBody,
            Long campaignId,
            String recipientPhone
    ) {
        // exchangeToMono consumes the body inside the lambda. retryWhen re-subscribes to the whole
        // exchange, so each retry sends the request again. With backoff(3, 500 ms), up to three
        // retries follow, waiting roughly 0.5 s, 1 s and 2 s with jitter.
        return requestSpec
                .exchangeToMono(response -> {
                    if (response.statusCode().is2xxSuccessful()) {
                        return response.toEntity(responseType)
                                .flatMap(res -> {
                                    // Log positive answers to metas table if it's META
                                    if ("META".equalsIgnoreCase(apiTarget)) {
                                        // The typed body is passed as is; saveMetaRawLog converts
                                        // it with valueToTree. Raw-log failures are swallowed
                                        // there, so the success entity is still returned.
                                        return saveMetaRawLog(method, endpoint, requestBody, res.getBody(), response.statusCode().value(), campaignId, recipientPhone, logContext)
                                                .thenReturn(res);
                                    }
                                    return Mono.just(res);
                                })
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    } else {
                        // Logica de errores API (4xx, 5xx)
                        return response.bodyToMono(String.class)
                                .defaultIfEmpty("No error body")
                                .flatMap(errorBody -> {
                                    log.error("{} - Error response. Status: {}, Body: {}", logContext, response.statusCode(), errorBody);
                                    
                                    String reqPayloadStr = "";
                                    try {
                                        if (requestBody != null) {
                                            // String bodies are kept verbatim; anything else is
                                            // serialized with the shared ObjectMapper.
                                            reqPayloadStr = requestBody instanceof String ? (String) requestBody : objectMapper.writeValueAsString(requestBody);
                                        }
                                    } catch (JsonProcessingException e) {
                                        reqPayloadStr = "Serialization error: " + e.getMessage();
                                    }

                                    // This row is persisted only on the non-META branch below. The
                                    // META branch records a MetaRawLog instead.
                                    var errorLog = ApiErrorLog.builder()
                                            .apiTarget(apiTarget)
                                            .method(method)
                                            .endpoint(endpoint)
                                            .requestPayload(reqPayloadStr.isEmpty() ? "[" + method + "] No body" : reqPayloadStr)
                                            .responsePayload(errorBody)
                                            .statusCode(response.statusCode().value())
                                            .createdAt(java.time.LocalDateTime.now())
                                            .build();

                                    if ("META".equalsIgnoreCase(apiTarget)) {
                                        return saveMetaRawLog(method, endpoint, requestBody, errorBody, response.statusCode().value(), campaignId, recipientPhone, logContext)
                                                .then(Mono.error(new MetaApiException(response.statusCode(), errorBody)));
                                    }

                                    // If this save fails, that error replaces the
                                    // MetaApiException, because then() is reached only on
                                    // successful completion.
                                    return apiErrorLogRepository.save(errorLog)
                                            .doOnSuccess(saved -> log.info("💾 [API ERROR LOG] Guardado log de error para {} en {}", apiTarget, endpoint))
                                            .then(Mono.error(new MetaApiException(response.statusCode(), errorBody)));
                                });
                    }
                })
                .retryWhen(Retry.backoff(3, Duration.ofMillis(500))
                        // 1. Solo se reintenta si es un error de red (falla de conexión, reseteo de socket, timeout)
                        .filter(this::isNetworkError)
                        // After the last retry the last error is passed on, not a retries-exhausted wrapper.
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure())
                        // 2. Registro del reintento
                        .doBeforeRetry(retrySignal -> {
                            // totalRetries() is zero-based, so the logged attempt numbers run 1 to
                            // 3.
                            log.warn("🔄 [RETRY] Reintentando petición en {} por error de red: {}. Intento: {}",
                                    endpoint,
                                    retrySignal.failure().getMessage(),
                                    retrySignal.totalRetries() + 1);
                        })
                );
    }

    /**
     * All parsing sits in one try block. A failure converting the request also skips response
     * parsing, leaving both nodes null or partly set, and the row is still saved.
     */
    private Mono<Void> saveMetaRawLog(String method, String endpoint, Object requestBody, Object responseBody, int statusCode, Long campaignId, String recipientPhone, String logContext) {
        JsonNode requestNode = null;
        JsonNode responseNode = null;
        String wamid = null;

        try {
            if (requestBody != null) {
                // A JsonNode body is used directly; any other object is converted to a tree.
                requestNode = requestBody instanceof JsonNode ? (JsonNode) requestBody : objectMapper.valueToTree(requestBody);
                log.info("[REQUEST-META]: {}", requestNode);
            } else {
                log.info("[REQUEST-META]: No body");
            }
            if (responseBody != null) {
                if (responseBody instanceof String) {
                    // A String body is parsed as JSON; a non-JSON string throws here and is caught
                    // below.
                    responseNode = objectMapper.readTree((String) responseBody);
                } else {
                    responseNode = objectMapper.valueToTree(responseBody);
                }
                log.info("[RESPONSE-META]: {}", responseNode);
                // The wamid is taken from messages[0].id of the response;
                // {"messages":[{"id":"abc"}]} yields "abc". It stays null when the response has no
                // such array or id.
                if (responseNode != null && responseNode.has("messages")) {
                    JsonNode messages = responseNode.get("messages");
                    if (messages.isArray() && messages.size() > 0) {
                        JsonNode firstMsg = messages.get(0);
                        if (firstMsg.has("id")) {
                            wamid = firstMsg.get("id").asText();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Error parsing payloads for MetaRawLog: {}", e.getMessage());
        }

        // Without a recipient phone, the log context text is stored in that column instead.
        final String finalPhone = recipientPhone != null ? recipientPhone : logContext;
        // Truncar a 100 caracteres como máximo
        final String safePhone = finalPhone != null && finalPhone.length() > 100 ? finalPhone.substring(0, 97) + "..." : finalPhone;

        log.info("📡 [META API] Request {} {}: {}", 
                method, 
                endpoint, 
                requestNode != null ? requestNode.toString() : "No body");

        log.info("📡 [META API] Response {} {}: ({}) {}",
                method,
                endpoint,
                statusCode,
                responseNode != null ? responseNode.toString() : "No body");

        // Capturar requestNode, responseNode y wamid para usarlos en el lambda
        final JsonNode finalRequestNode = requestNode;
        final JsonNode finalResponseNode = responseNode;
        final String finalWamid = wamid;

        // Leer el source del Reactor Context, con fallback a "SYSTEM"
        return Mono.deferContextual(ctx -> {
            // The source comes from the "X-SOURCE" key of the subscriber's Reactor context,
            // defaulting to "SYSTEM". deferContextual reads it at subscription time, not when this
            // method is called.
            String source = ctx.getOrDefault("X-SOURCE", "SYSTEM");
            var metaLog = MetaRawLog.builder()
                    .campaignId(campaignId)
                    .recipientPhone(safePhone)
                    .method(method)
                    .endpoint(endpoint)
                    .requestPayload(finalRequestNode)
                    .responsePayload(finalResponseNode)
                    .statusCode(statusCode)
                    .wamid(finalWamid)
                    .source(source)
                    .build();
            return metaRawLogRepository.save(metaLog)
                    .doOnSuccess(saved -> log.info("💾 [META RAW LOG] Registro guardado en t_meta_raw_log ({}) source={}", statusCode, source))
                    .onErrorResume(e -> {
                        log.error("❌ Error guardando MetaRawLog: {}", e.getMessage());
                        return Mono.empty();
                    })
                    .then();
        });
    }

    /**
     * Identifica si el error es temporal/de red para reintentar.
     */
    private boolean isNetworkError(Throwable throwable) {
        // Delegates to the shared classifier; only errors it accepts are retried, and all others
        // end the chain at once.
        return CoreWebClientUtils.isNetworkError(throwable);
    }
}
