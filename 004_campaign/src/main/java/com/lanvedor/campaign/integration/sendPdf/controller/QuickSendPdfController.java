/*
 * Exposes three POST endpoints for sending templated PDF messages. Each endpoint turns the
 * caller's authentication into an attribute map and passes it, with the validated request body, to
 * QuickSendPdfService. The individual endpoint answers 201 with the Campaign the service emits.
 * The two bulk endpoints answer 202 with a small map holding the campaign id and the recipient
 * count. Logging happens around the service Mono, and errors are logged and passed on unchanged.
 */
package com.lanvedor.campaign.integration.sendPdf.controller;

import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickBulkSendPdfRequestDto;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickSendPdfRequestDto;
import com.lanvedor.campaign.integration.sendPdf.service.QuickSendPdfService;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/integration/send-pdf/campaigns")
@RequiredArgsConstructor
@Slf4j
public class QuickSendPdfController {

    private final QuickSendPdfService quickSendPdfService;

    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<Campaign> quickSend(
            @Valid @RequestBody QuickSendPdfRequestDto request,
            Authentication authentication) {

        log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-send] Envío individual PDF (Canal: {}).", request.getCanal());
        // Attributes are resolved when the request arrives, before the service Mono is subscribed,
        // so they reflect the authentication Spring injected for this call.
        Map<String, Object> attributes = resolveAttributes(authentication);
        return quickSendPdfService.sendIndividual(request, attributes)
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-send] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-send] Error: {}", e.getMessage()));
    }

    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody QuickBulkSendPdfRequestDto request,
            Authentication authentication) {

        // A null recipient list counts as 0 rather than failing here. The count feeds both the log
        // line and the response body; for example, three recipients give "Procesando 3
        // destinatarios en background" with recipients 3.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] Envío masivo PDF ({} recipientes, Canal: {}).", count, request.getCanal());
        Map<String, Object> attributes = resolveAttributes(authentication);
        // Map.of rejects null values, so a campaign without an id reports 0L instead of failing
        // while the 202 body is built.
        return quickSendPdfService.sendBulk(request, attributes)
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count
                )));
    }

    /**
     * Follows the same flow and response shape as quickBulkSend, but routes to sendBulkPerMedia.
     */
    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody QuickBulkSendPdfRequestDto request,
            Authentication authentication) {

        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] Envío masivo PDF con media ({} recipientes, Canal: {}).", count, request.getCanal());
        Map<String, Object> attributes = resolveAttributes(authentication);
        return quickSendPdfService.sendBulkPerMedia(request, attributes)
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count
                )));
    }

    /**
     * A JWT yields its token claims. An API-key token yields a new mutable map whose only entry is
     * preferred_username. Any other type, including a null authentication (instanceof is false for
     * null), yields an immutable empty map, so the service must not write into it.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        if (auth instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        }
        if (auth instanceof ApiKeyAuthenticationToken token) {
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).", token.getPreferredUsername(), token.getIntegrationClientId());
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        return Collections.emptyMap();
    }
}
