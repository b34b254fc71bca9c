/*
 * Sends a prepared request and turns the outcome into an optional ResponseEntity. A 2xx response
 * is converted to the requested type and logged as a success. Any other status, and any exception,
 * is logged with the caller's context label and completes empty. As a result, callers never
 * receive an error signal and must treat an empty result as failure.
 */
package com.lanvedor.campaign.client.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class WebClientUtils {
    private static final Logger log = LoggerFactory.getLogger(WebClientUtils.class);

    public static <T> Mono<ResponseEntity<T>> handleWebClientResponse(
            WebClient.RequestHeadersSpec<?> requestSpec,
            Class<T> responseType,
            String logContext) {

        return requestSpec
                .exchangeToMono(response -> {
                    if (response.statusCode().is2xxSuccessful()) {
                        return response
                                .toEntity(responseType)
                                .doOnSuccess(res -> log.info("{} - Success!", logContext));
                    }

                    // For a non-2xx status, the body is read as text only so it can be logged. If
                    // that body is empty, flatMap never runs, nothing is logged, and the result is
                    // still empty.
                    return response
                            .bodyToMono(String.class)
                            .flatMap(errorBody -> {
                                log.error("{} - Error response. Status: {}, Body: {}",
                                        logContext, response.statusCode(), errorBody);
                                return Mono.empty();
                            });
                })
                .onErrorResume(error -> {
                    log.error("{} - Exception: ", logContext, error);
                    return Mono.empty();
                });
    }
}
