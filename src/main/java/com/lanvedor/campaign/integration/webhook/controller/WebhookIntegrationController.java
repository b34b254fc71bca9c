/*
 * Receives POSTed webhook events at /tunnel and passes the raw body string, unparsed, to
 * MetaWebhookService.
 */
package com.lanvedor.campaign.integration.webhook.controller;

import com.lanvedor.campaign.client.meta.service.services.MetaWebhookService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/integration/webhook")
@RequiredArgsConstructor
public class WebhookIntegrationController {

    private final MetaWebhookService metaWebhookService;

    @PostMapping("/tunnel")
    public Mono<ResponseEntity<String>> handleTunnelWebhook(@RequestBody String payload) {
        log.info("🚀 [POST /api/integration/webhook/tunnel] Tunneled event received.");
        // The second argument is passed as null. Any emitted result becomes a 200 response with
        // body TUNNEL_EVENT_PROCESSED. If handleWebhook completes empty, the map step never runs.
        // Errors are logged but still propagate to the framework.
        return metaWebhookService.handleWebhook(payload, null)
                .map(res -> ResponseEntity.ok("TUNNEL_EVENT_PROCESSED"))
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/webhook/tunnel] Tunneled event processed."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/webhook/tunnel] Error processing: {}",
                        e.getMessage()));
    }
}
