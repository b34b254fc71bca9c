/*
 * Declares one handler turning an untyped webhook payload into an HTTP response.
 */
package com.lanvedor.campaign.service;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

public interface WebhookService {

    Mono<ResponseEntity<?>> handleWebhook(Object payload);
}
