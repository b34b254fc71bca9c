/*
 * Receives webhook traffic on /api/webhook and hands both kinds of request to MetaWebhookService.
 * A GET handshake passes the verify token and challenge to verifyWebhook and returns its response
 * entity as is. A POST event requires an X-Hub-Signature-256 header, then passes the raw body and
 * that header to handleWebhook. This class checks the signature only for presence; any
 * verification of its value happens inside the service.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.meta.service.services.MetaWebhookService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/webhook")
@RequiredArgsConstructor
public class WebhookController {

    private static final Logger log = LoggerFactory.getLogger(WebhookController.class);

    private final MetaWebhookService metaWebhookService;

    /**
     * hub.mode is accepted but never forwarded, so only the token and challenge reach
     * verifyWebhook. hub.verify_token and hub.challenge are required, so a request missing either
     * fails binding first.
     */
    @GetMapping
    public Mono<ResponseEntity<String>> verifyWebhook(
            @RequestParam(name = "hub.verify_token") String verifyToken,
            @RequestParam(name = "hub.challenge") String challenge,
            @RequestParam(name = "hub.mode", required = false) String mode) {

        log.info("🚀 [GET /webhook] Verifying webhook: challenge={}", challenge);

        return metaWebhookService.verifyWebhook(verifyToken, challenge)
                .doOnSuccess(v -> log.info("🏁 [GET /webhook] Webhook verification completed."))
                .doOnError(e -> log.error("🚨 [GET /webhook] Error verifying webhook: {}", e.getMessage()));
    }

    /**
     * The payload is bound as the raw request text rather than a parsed object, and that text is
     * what the signature header is computed over.
     */
    @PostMapping
    public Mono<ResponseEntity<String>> handleWebhook(
            @RequestBody String payload,
            @RequestHeader(name = "X-Hub-Signature-256", required = false) String signature) {

        log.info("🚀 [POST /webhook] Webhook event received.");

        // A null or blank header short-circuits to 401 with an empty body, so unsigned requests
        // never reach the service.
        if (signature == null || signature.isBlank()) {
            log.warn("🚨 [POST /webhook] Request rejected: missing X-Hub-Signature-256 header.");
            return Mono.just(ResponseEntity.status(HttpStatus.UNAUTHORIZED).build());
        }

        // Any value handleWebhook emits is replaced by 200 with the text EVENT_RECEIVED, while an
        // error is propagated instead.
        return metaWebhookService.handleWebhook(payload, signature)
                .map(res -> ResponseEntity.ok("EVENT_RECEIVED"))
                .doOnSuccess(v -> log.info("🏁 [POST /webhook] Webhook event processed."))
                .doOnError(e -> log.error("🚨 [POST /webhook] Error processing webhook: {}", e.getMessage()));
    }
}
