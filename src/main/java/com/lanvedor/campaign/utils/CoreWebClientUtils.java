/*
 * Executes a prepared WebClient request and returns the response entity on any 2xx status. A
 * non-2xx status becomes a failure only after the error body and the request body are saved as an
 * ApiErrorLog row. Failures that isNetworkError accepts re-run the whole exchange up to two more
 * times, with backoff starting at one second. An HTTP error raises a RuntimeException, which that
 * filter matches only if its message contains "Connection reset".
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Component
@Slf4j
@RequiredArgsConstructor
public class CoreWebClientUtils {

    private final ApiErrorLogRepository apiErrorLogRepository;
    private final ObjectMapper objectMapper;

    public <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext,
            String apiTarget,
            String endpoint,
            String method,
            Object requestBody) {

        // exchangeToMono lets the body be read for both outcomes. retryWhen resubscribes to this
        // Mono, so each retry sends the request again, three attempts at most.
        return requestSpec.exchangeToMono(response -> {
            if (response.statusCode().is2xxSuccessful()) {
                return response.toEntity(responseType)
                        .doOnSuccess(res -> log.info("{} - Success!", logContext));
            } else {
                // defaultIfEmpty keeps the chain going for error responses without a body. Without
                // it, an empty body would skip the flatMap, and the caller would get an empty
                // result with no log row and no error.
                return response.bodyToMono(String.class)
                        .defaultIfEmpty("No error body")
                        .flatMap(errorBody -> {
                            log.error("{} - Error response. Status: {}, Body: {}", logContext, response.statusCode(),
                                    errorBody);

                            // Builds the request payload for the log: a String is stored as is and
                            // other objects as JSON. A serialization failure is recorded as text
                            // rather than aborting. A null body stays empty and is saved as
                            // "[METHOD] No body".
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

                            ApiErrorLog errorLog = ApiErrorLog.builder()
                                    .apiTarget(apiTarget)
                                    .method(method)
                                    .endpoint(endpoint)
                                    .requestPayload(reqPayloadStr.isEmpty() ? "[" + method + "] No body" : reqPayloadStr)
                                    .responsePayload(errorBody)
                                    .statusCode(response.statusCode().value())
                                    .createdAt(LocalDateTime.now())
                                    .build();

                            // The API error is raised only after the save completes. If the save
                            // itself fails, that failure propagates instead of the API error.
                            return apiErrorLogRepository.save(errorLog)
                                    .doOnSuccess(saved -> log.info("💾 [API ERROR LOG] Guardado log de error para {} en {}", apiTarget, endpoint))
                                    .then(Mono.error(new RuntimeException("API Error: " + response.statusCode() + " - " + errorBody)));
                        });
            }
        }).retryWhen(
                Retry.backoff(2, Duration.ofMillis(1000))
                        .filter(throwable -> isNetworkError(throwable))
                        // After the last retry the last error is passed on, not a retries-exhausted wrapper.
                        .onRetryExhaustedThrow((spec, signal) -> signal.failure())
                        .doBeforeRetry(retrySignal -> log.warn(
                                "🔄 [RETRY] Reintentando petición {} en {} por error de red: {}. Intento: {}",
                                apiTarget, endpoint, retrySignal.failure().getMessage(), retrySignal.totalRetries() + 1))
        );
    }

    /**
     * A socket, connect-timeout or read-timeout failure, also when the web client wraps it in its
     * request exception, or any error whose message contains "Connection reset".
     */
    public static boolean isNetworkError(Throwable throwable) {
        // Unwraps only one level, and only for WebClientRequestException, so a timeout nested
        // deeper is not recognized by its type.
        Throwable cause = (throwable instanceof WebClientRequestException && throwable.getCause() != null)
                ? throwable.getCause()
                : throwable;
        // The "Connection reset" text is checked on the outer throwable's message, not on the
        // unwrapped cause.
        return cause instanceof SocketException
                || cause instanceof ConnectTimeoutException
                || cause instanceof ReadTimeoutException
                || (throwable.getMessage() != null && throwable.getMessage().contains("Connection reset"));
    }
}
