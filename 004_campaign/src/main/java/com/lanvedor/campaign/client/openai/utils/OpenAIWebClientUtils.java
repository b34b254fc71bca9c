/*
 * Sends a prepared WebClient request to OpenAI and turns the reply into a reactive result. A 2xx
 * body becomes a typed ResponseEntity, while any other status is logged, saved as an ApiErrorLog
 * and then raised as an OpenAIApiException. Only failures that isNetworkError accepts run the
 * whole exchange again.
 */
package com.lanvedor.campaign.client.openai.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.openai.dto.OpenAIApiException;
import com.lanvedor.campaign.entity.ApiErrorLog;
import com.lanvedor.campaign.repository.ApiErrorLogRepository;

import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;

import java.net.SocketException;
import java.time.Duration;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Component
@Slf4j
@RequiredArgsConstructor
public class OpenAIWebClientUtils {

    private final ApiErrorLogRepository apiErrorLogRepository;
    private final ObjectMapper objectMapper;

    /**
     * Nothing is sent until the returned Mono is subscribed. endpoint, method and requestBody only
     * feed the error log and retry message and are never used to build the request, so callers
     * must pass values that match requestSpec.
     */
    public <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext,
            String endpoint,
            String method,
            Object requestBody) {

        // retryWhen wraps the whole exchange, so each retry sends the request again.
        // Retry.backoff(2, 1s) allows two retries after the first attempt, waiting about 1s and
        // then about 2s with jitter.
        return requestSpec
                .exchangeToMono(response -> {
                    // Only 2xx counts as success; every 3xx, 4xx and 5xx status takes the error
                    // branch.
                    if (response.statusCode().is2xxSuccessful()) {
                        return response.toEntity(responseType)
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    } else {
                        // An empty error body is replaced with fixed text so that flatMap still
                        // runs; without it the Mono would complete empty and no error would be
                        // logged or raised.
                        return response.bodyToMono(String.class)
                                .defaultIfEmpty("No error body")
                                .flatMap(errorBody -> {
                                    log.error("{} - Error response. Status: {}, Body: {}",
                                            logContext, response.statusCode(), errorBody);

                                    // A null or empty body is stored below as "[METHOD] No body",
                                    // for example "[POST] No body". A String is stored as it is,
                                    // and any other object is written as JSON.
                                    String reqPayloadStr = "";
                                    try {
                                        if (requestBody != null) {
                                            reqPayloadStr = requestBody instanceof String ? (String) requestBody
                                                    : objectMapper.writeValueAsString(requestBody);
                                        }
                                    } catch (JsonProcessingException e) {
                                        // A serialization failure does not stop the logging; the
                                        // Jackson message is stored in place of the payload.
                                        reqPayloadStr = "Serialization error: " + e.getMessage();
                                    }

                                    ApiErrorLog errorLog = ApiErrorLog.builder()
                                            .apiTarget("OPENAI")
                                            .method(method)
                                            .endpoint(endpoint)
                                            .requestPayload(reqPayloadStr.isEmpty() ? "[" + method + "] No body"
                                                    : reqPayloadStr)
                                            .responsePayload(errorBody)
                                            .statusCode(response.statusCode().value())
                                            .createdAt(LocalDateTime.now())
                                            .build();

                                    // then raises the exception only after the save completes. If
                                    // the save itself fails, that error is emitted instead of the
                                    // OpenAIApiException.
                                    return apiErrorLogRepository.save(errorLog)
                                            .doOnSuccess(saved -> log
                                                    .info("\ud83d\udcbe [API ERROR LOG] Guardado log de error para OPENAI"))
                                            .then(Mono.error(new OpenAIApiException(response.statusCode(),
                                                    errorBody)));
                                });
                    }
                })
                .retryWhen(Retry.backoff(2, Duration.ofMillis(1000))
                        .filter(this::isNetworkError)
                        .doBeforeRetry(
                                retrySignal -> log.warn(
                                        "\ud83d\udd04 [RETRY] Reintentando petici\u00f3n OpenAI en {} por error de red: {}. Intento: {}",
                                        endpoint, retrySignal.failure().getMessage(), retrySignal.totalRetries() + 1)));
    }

    /**
     * Treats a failure as transient by its type (socket error, connect timeout or read timeout) or
     * by a non-null message that contains "Connection reset".
     */
    private boolean isNetworkError(Throwable throwable) {
        return throwable instanceof SocketException ||
                throwable instanceof ConnectTimeoutException ||
                throwable instanceof ReadTimeoutException ||
                (throwable.getMessage() != null && throwable.getMessage().contains("Connection reset"));
    }
}
