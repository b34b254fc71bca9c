/*
 * Wraps a prepared OpenAI request so that it yields a typed ResponseEntity, logs success, and
 * turns any non-2xx reply into an OpenAIApiException after saving an ApiErrorLog row through the
 * reactive repository. The same pipeline then retries the whole exchange with exponential backoff.
 * Only failures that isRetryable accepts are retried, so the request is re-sent at most twice
 * before the last error reaches the caller.
 */
package com.lanvedor.campaign.client.openai.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.entity.ApiErrorLog;
import com.lanvedor.campaign.exceptions.OpenAIApiException;
import com.lanvedor.campaign.repository.ApiErrorLogRepository;
import com.lanvedor.campaign.utils.CoreWebClientUtils;

import java.time.Duration;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * The class keeps no state beyond the two injected collaborators, so a single bean can serve all
 * callers at once.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class OpenAIWebClientUtils {

    private final ApiErrorLogRepository apiErrorLogRepository;
    private final ObjectMapper objectMapper;


    /**
     * Nothing is sent until the returned Mono is subscribed. logContext only tags log lines, while
     * endpoint, method and requestBody are written into the error row on failure.
     */
    public <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext,
            String endpoint,
            String method,
            Object requestBody) {
        return requestSpec
                .exchangeToMono(response -> {
                    if (response.statusCode().is2xxSuccessful()) {
                        return response.toEntity(responseType)
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    } else {
                        // An empty error body becomes placeholder text, so the flatMap below still
                        // runs and a log row is still written.
                        return response.bodyToMono(String.class)
                                .defaultIfEmpty("No error body")
                                .flatMap(errorBody -> {
                                    log.error("{} - Error response. Status: {}, Body: {}",
                                            logContext, response.statusCode(), errorBody);


                                    // An empty string here means there was no body. A String body
                                    // is stored as it is, any other object is serialized to JSON,
                                    // and a serialization failure stores its message instead of
                                    // breaking the error path.
                                    String reqPayloadStr = "";
                                    try {
                                        if (requestBody != null) {
                                            reqPayloadStr = (requestBody instanceof String)
                                                    ? (String) requestBody
                                                    : objectMapper.writeValueAsString(requestBody);
                                        }
                                    } catch (JsonProcessingException e) {
                                        reqPayloadStr = "Serialization error: " + e.getMessage();
                                    }


                                    // If a GET request has no body, requestPayload becomes "[GET]
                                    // No body". createdAt comes from the server's local clock.
                                    ApiErrorLog errorLog = ApiErrorLog.builder()
                                            .apiTarget("OPENAI")
                                            .method(method)
                                            .endpoint(endpoint)
                                            .requestPayload(reqPayloadStr.isEmpty() ? "[" + method + "] No body" : reqPayloadStr)
                                            .responsePayload(errorBody)
                                            .statusCode(response.statusCode().value())
                                            .createdAt(LocalDateTime.now())
                                            .build();


                                    // The error is emitted only after the save finishes; if the
                                    // save fails, that failure replaces the OpenAIApiException.
                                    // Each retry re-runs the whole exchange, so a request that
                                    // gets 429 three times stores three rows.
                                    return apiErrorLogRepository.save(errorLog)
                                            .doOnSuccess(saved -> log.info("\ud83d\udcbe [API ERROR LOG] Guardado log de error para OPENAI"))
                                            .then(Mono.error(new OpenAIApiException(response.statusCode(), errorBody)));
                                });
                    }
                })
                .retryWhen(
                        Retry.backoff(2, Duration.ofMillis(2000))
                                .filter(this::isRetryable)
                                // After the last retry the last error is passed on, not a retries-exhausted wrapper.
                                .onRetryExhaustedThrow((spec, signal) -> signal.failure())
                                .doBeforeRetry(retrySignal -> {
                                    // totalRetries() counts from zero, so the first retry logs
                                    // attempt 1 and the second logs attempt 2.
                                    Throwable failure = retrySignal.failure();

                                    if (failure instanceof OpenAIApiException ex &&
                                            ex.getStatus() != null &&
                                            ex.getStatus().value() == 429) {

                                        log.warn("\u23f3 [RATE-LIMIT] OpenAI devolvi\u00f3 429 en {}. Reintentando (intento {}).",
                                                endpoint, retrySignal.totalRetries() + 1);

                                    } else {
                                        log.warn("\ud83d\udd04 [RETRY] Reintentando petici\u00f3n OpenAI en {} por error transitorio: {}. Intento: {}",
                                                endpoint, failure.getMessage(), retrySignal.totalRetries() + 1);
                                    }
                                })
                );
    }


    /**
     * A status exception is retried only for 429 or 503, so 400 or 500 fail at once, and a null
     * status is never retried. Any other throwable, including a failed repository save, is decided
     * by CoreWebClientUtils.isNetworkError.
     */
    private boolean isRetryable(Throwable throwable) {
        if (throwable instanceof OpenAIApiException ex) {
            return ex.getStatus() != null &&
                    (ex.getStatus().value() == 429 || ex.getStatus().value() == 503);
        }

        return CoreWebClientUtils.isNetworkError(throwable);
    }
}
