/*
 * Declares one reactive operation that applies a StatusMessageRequest and answers with a bodiless
 * HTTP response.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.StatusMessageRequest;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface StatusMessageService {
    Mono<ResponseEntity<Void>> updateStatusMessage(StatusMessageRequest statusMessageRequest);
}
