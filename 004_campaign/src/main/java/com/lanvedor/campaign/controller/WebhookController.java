/*
 * Receives webhook traffic at /api/webhook and forwards it to MetaWebhookService. A GET carries
 * handshake parameters for verification, and a POST carries an event payload with an optional
 * signature header.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.meta.service.services.MetaWebhookService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
public class WebhookController {

  private static final Logger log = LoggerFactory.getLogger(WebhookController.class);

  private final MetaWebhookService metaWebhookService;

  /**
   * The service builds the whole ResponseEntity from the verify token and challenge, so the status
   * and body of a failed check come from the service, not from this controller.
   */
  @GetMapping
  public Mono<ResponseEntity<String>> verifyWebhook(
      @RequestParam(name = "hub.verify_token") String verifyToken,
      @RequestParam(name = "hub.challenge") String challenge,
      @RequestParam(name = "hub.mode", required = false) String mode) {
    log.info("🚀 [GET /webhook] Verifying webhook: challenge={}", challenge);

    return metaWebhookService
        .verifyWebhook(verifyToken, challenge)
        .doOnSuccess(v -> log.info("🏁 [GET /webhook] Webhook verification completed."))
        .doOnError(
            e -> log.error("🚨 [GET /webhook] Error verifying webhook: {}", e.getMessage()));
  }

  /**
   * The body is bound as a raw String, so the service receives the payload text exactly as sent,
   * along with the signature, which is null when the header is absent.
   */
  @PostMapping
  public Mono<ResponseEntity<String>> handleWebhook(
      @RequestBody String payload,
      @RequestHeader(name = "X-Hub-Signature-256", required = false) String signature) {
    log.info("🚀 [POST /webhook] Webhook event received.");

    // Whatever the service emits is replaced by a fixed 200 EVENT_RECEIVED. If the service
    // completes empty, map does not run and no such body is produced.
    return metaWebhookService
        .handleWebhook(payload, signature)
        .map(res -> ResponseEntity.ok("EVENT_RECEIVED"))
        .doOnSuccess(v -> log.info("🏁 [POST /webhook] Webhook event processed."))
        .doOnError(
            e -> log.error("🚨 [POST /webhook] Error processing webhook: {}", e.getMessage()));
  }

  public WebhookController(final MetaWebhookService metaWebhookService) {
    this.metaWebhookService = metaWebhookService;
  }
}
