/*
 * Sends a prepared WebClient request and turns its response into a Mono of ResponseEntity. A 2xx
 * body is mapped to the requested type. Any other status reads the error body, logs it and stores
 * a record, then fails with MetaApiException. When apiTarget equals "META" (ignoring case), both
 * outcomes are stored as a MetaRawLog through saveMetaRawLog; other targets store only errors, as
 * ApiErrorLog. Failures that isNetworkError accepts resend the whole request with backoff.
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

import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.SocketException;
import java.time.Duration;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Component
public class WebClientUtils {

    private static final Logger log = LoggerFactory.getLogger(WebClientUtils.class);

    private final ApiErrorLogRepository apiErrorLogRepository;
    private final MetaRawLogRepository metaRawLogRepository;
    private final ObjectMapper objectMapper;

    public WebClientUtils(ApiErrorLogRepository apiErrorLogRepository,
            MetaRawLogRepository metaRawLogRepository,
            ObjectMapper objectMapper) {
        this.apiErrorLogRepository = apiErrorLogRepository;
        this.metaRawLogRepository = metaRawLogRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * The method, endpoint, requestBody, campaignId and recipientPhone arguments are used only for
     * logging and stored records, not to build the request. logContext prefixes log lines and is
     * the fallback phone for META raw logs.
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
            String recipientPhone) {

        // exchangeToMono requires the response body to be consumed inside this lambda, so each
        // branch reads it before returning.
        return requestSpec.exchangeToMono(response -> {
            if (response.statusCode().is2xxSuccessful()) {
                return response.toEntity(responseType)
                        .flatMap(res -> {
                            if ("META".equalsIgnoreCase(apiTarget)) {
                                // saveMetaRawLog swallows its own save errors, so thenReturn still
                                // emits the entity even when the raw log could not be stored.
                                return saveMetaRawLog(method, endpoint, requestBody, res.getBody(),
                                        response.statusCode().value(),
                                        campaignId, recipientPhone, logContext)
                                        .thenReturn(res);
                            }
                            return Mono.just(res);
                        })
                        .doOnSuccess(res -> {
                            log.info("{} - Success!", logContext);
                        });
            } else {
                return response.bodyToMono(String.class)
                        .defaultIfEmpty("No error body")
                        .flatMap(errorBody -> {
                            log.error("{} - Error response. Status: {}, Body: {}", logContext, response.statusCode(),
                                    errorBody);

                            // String bodies are stored as they are; other objects are written as
                            // JSON, and a serialization failure stores the exception message
                            // instead.
                            String reqPayloadStr = "";
                            try {
                                if (requestBody != null) {
                                    reqPayloadStr = requestBody instanceof String
                                            ? (String) requestBody
                                            : objectMapper.writeValueAsString(requestBody);
                                }
                            } catch (JsonProcessingException e) {
                                reqPayloadStr = "Serialization error: " + e.getMessage();
                            }

                            // The record is built for every error, but only the non-META branch
                            // saves it.
                            ApiErrorLog errorLog = ApiErrorLog.builder()
                                    .apiTarget(apiTarget)
                                    .method(method)
                                    .endpoint(endpoint)
                                    .requestPayload(reqPayloadStr.isEmpty() ? "[" + method + "] No body" : reqPayloadStr)
                                    .responsePayload(errorBody)
                                    .statusCode(response.statusCode().value())
                                    .createdAt(LocalDateTime.now())
                                    .build();

                            if ("META".equalsIgnoreCase(apiTarget)) {
                                return saveMetaRawLog(method, endpoint, requestBody, errorBody,
                                        response.statusCode().value(),
                                        campaignId, recipientPhone, logContext)
                                        .then(Mono.error(new MetaApiException(response.statusCode(), errorBody)));
                            } else {
                                // If this save fails, that error ends the Mono instead of the
                                // MetaApiException.
                                return apiErrorLogRepository.save(errorLog)
                                        .doOnSuccess(saved -> log.info(
                                                "💾 [API ERROR LOG] Guardado log de error para {} en {}",
                                                apiTarget, endpoint))
                                        .then(Mono.error(new MetaApiException(response.statusCode(), errorBody)));
                            }
                        });
            }
        })
                .retryWhen(Retry.backoff(3, Duration.ofMillis(500))
                        .filter(this::isNetworkError)
                        // After the last retry the last error is passed on, not a retries-exhausted wrapper.
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure())
                        .doBeforeRetry(retrySignal -> log.warn(
                                "🔄 [RETRY] Reintentando petición en {} por error de red: {}. Intento: {}",
                                endpoint, retrySignal.failure().getMessage(), retrySignal.totalRetries() + 1)));
    }

    /**
     * Converts the request and response to JsonNode, takes the message id from the first entry of
     * a "messages" array, and stores a MetaRawLog. The returned Mono never signals an error: parse
     * problems leave nodes null, and save failures are resumed as empty.
     */
    private Mono<Void> saveMetaRawLog(String method, String endpoint, Object requestBody, Object responseBody,
            int statusCode,
            Long campaignId, String recipientPhone, String logContext) {
        JsonNode requestNode = null;
        JsonNode responseNode = null;
        String wamid = null;

        try {
            if (requestBody != null) {
                // A JsonNode is used as it is; any other object, including a String, is converted
                // with valueToTree.
                requestNode = requestBody instanceof JsonNode ? (JsonNode) requestBody
                        : objectMapper.valueToTree(requestBody);
                log.info("[REQUEST-META]: {}", requestNode);
            } else {
                log.info("[REQUEST-META]: No body");
            }

            if (responseBody != null) {
                if (responseBody instanceof String) {
                    // String bodies are parsed as JSON. A non-JSON error text such as "No error
                    // body" throws here, so the catch below leaves responseNode and wamid null.
                    responseNode = objectMapper.readTree((String) responseBody);
                } else {
                    responseNode = objectMapper.valueToTree(responseBody);
                }
                log.info("[RESPONSE-META]: {}", responseNode);

                if (responseNode != null && responseNode.has("messages")) {
                    JsonNode messages = responseNode.get("messages");
                    // For a body of {"messages":[{"id":"abc"}]}, wamid becomes "abc". An empty
                    // array or an entry without "id" leaves it null.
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

        // Without a phone, logContext is stored in that column. Values over 100 characters become
        // the first 97 plus "...", exactly 100 characters.
        String finalPhone = recipientPhone != null ? recipientPhone : logContext;
        if (finalPhone != null && finalPhone.length() > 100) {
            finalPhone = finalPhone.substring(0, 97) + "...";
        }

        MetaRawLog metaLog = MetaRawLog.builder()
                .campaignId(campaignId)
                .recipientPhone(finalPhone)
                .method(method)
                .endpoint(endpoint)
                .requestPayload(requestNode)
                .responsePayload(responseNode)
                .statusCode(statusCode)
                .wamid(wamid)
                .build();

        log.info("📡 [META API] Request {} {}: {}", method, endpoint,
                requestNode != null ? requestNode.toString() : "No body");
        log.info("📡 [META API] Response {} {}: ({}) {}", method, endpoint, statusCode,
                responseNode != null ? responseNode.toString() : "No body");

        return metaRawLogRepository.save(metaLog)
                .doOnSuccess(saved -> log.info("💾 [META RAW LOG] Registro guardado en t_meta_raw_log ({})",
                        statusCode))
                .onErrorResume(e -> {
                    log.error("❌ Error guardando MetaRawLog: {}", e.getMessage());
                    return Mono.empty(); // No queremos que un fallo de log rompa el flujo de la llamada
                })
                .then();
    }

    /**
     * Unwraps one level of WebClientRequestException to test its cause. SocketException also
     * matches subclasses such as ConnectException. Any exception whose message contains
     * "Connection reset" counts, whatever its type.
     */
    private boolean isNetworkError(Throwable throwable) {
        if (throwable instanceof WebClientRequestException && throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable instanceof SocketException ||
                throwable instanceof ConnectTimeoutException ||
                throwable instanceof ReadTimeoutException ||
                (throwable.getMessage() != null && throwable.getMessage().contains("Connection reset"));
    }
}
