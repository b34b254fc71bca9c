/*
 * Accepts quick template sends from external integration clients over three POST endpoints: one
 * recipient, a bulk list, and a bulk list with per-recipient media. Each handler logs the request
 * as JSON, turns the caller's Authentication into a claims map with resolveAttributes, and passes
 * the DTO and that map to QuickSendIntegrationService. The returned Mono logs the campaign on
 * success or the error message on failure. The single send returns the Campaign itself with 201.
 * Both bulk variants turn the campaign into a 202 body with status, id, message and recipient
 * count.
 */
package com.lanvedor.campaign.integration.sends.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.sends.service.QuickSendIntegrationService;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

/**
 * Controlador para envíos de clientes externos (Integración).
 * Acepta autenticación por JWT o por API Key.
 */
@RestController
@RequestMapping("/api/integration/campaigns")
@RequiredArgsConstructor
public class QuickSendIntegrationController {

    private static final Logger log = LoggerFactory.getLogger(QuickSendIntegrationController.class);

    /**
     * Performs the actual sends; each endpoint makes exactly one call on it and adds only logging
     * and response shaping.
     */
    private final QuickSendIntegrationService quickSendIntegrationService;
    /**
     * Used here only to render request and response bodies as JSON text for the log.
     */
    private final ObjectMapper objectMapper;

    /**
     * Logs the raw serialized request body.
     */
    private void logRawRequest(String endpoint, Object request) {
        // Catching Exception means a body Jackson cannot serialize produces a warning with just
        // the exception message, instead of failing the request before the service is called.
        try {
            log.info("📥 [INTEGRATION-REQUEST][{}] {}", endpoint, objectMapper.writeValueAsString(request));
        } catch (Exception e) {
            log.warn("📥 [INTEGRATION-REQUEST][{}] No se pudo serializar el request: {}", endpoint, e.getMessage());
        }
    }

    /**
     * Logs the raw serialized response body.
     */
    private void logRawResponse(String endpoint, Campaign response) {
        // Same guard as logRawRequest, applied to the campaign returned by the service.
        try {
            log.info("📤 [INTEGRATION-RESPONSE][{}] {}", endpoint, objectMapper.writeValueAsString(response));
        } catch (Exception e) {
            log.warn("📤 [INTEGRATION-RESPONSE][{}] No se pudo serializar el response: {}", endpoint, e.getMessage());
        }
    }

    /**
     * Extract token attributes from JWT or DB API Key authentication.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        // JWT callers get their token claims passed through unchanged.
        if (auth instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        } else if (auth instanceof ApiKeyAuthenticationToken token) {
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).", token.getPreferredUsername(), token.getIntegrationClientId());
            // Retornamos claims mínimos usando el username del agente
            Map<String, Object> attrs = new HashMap<>();
            // An API-key caller gets a one-entry map under the standard preferred_username claim
            // name, so the service can read the agent name the same way for both kinds of
            // authentication.
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        // Any other Authentication type, or none, since instanceof is false for null, yields an
        // immutable empty map.
        return Collections.emptyMap();
    }

    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<Campaign> quickSend(
            @Valid @RequestBody QuickIndividualSendDto request,
            Authentication authentication) {

        log.info("🚀 [POST /api/integration/campaigns/quick-send] Envío individual externo (Canal: {}).",
                request.getCanal());
        logRawRequest("quick-send", request);

        var attrs = resolveAttributes(authentication);

        // doOnSuccess and doOnError only add logging; the error still propagates to the caller,
        // and the campaign is returned unchanged with status 201.
        return quickSendIntegrationService.sendIndividual(request, attrs)
                .doOnSuccess(c -> logRawResponse("quick-send", c))
                .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-send] Error: {}", e.getMessage()));
    }

    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody QuickBulkSendDto request,
            Authentication authentication) {

        // A null recipient list counts as 0. The count is taken once and reused in the log line
        // and the response, so 3 recipients give "Procesando 3 destinatarios en background" and
        // recipients 3.
        int count = (request.getRecipients() != null) ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/campaigns/quick-bulk-send] Envío masivo externo ({} recipientes, Canal: {}).",
                count, request.getCanal());
        logRawRequest("quick-bulk-send", request);

        var attrs = resolveAttributes(authentication);

        return quickSendIntegrationService.sendBulk(request, attrs)
                .doOnSuccess(c -> logRawResponse("quick-bulk-send", c))
                .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count)));
    }

    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody QuickBulkSendDto request,
            Authentication authentication) {

        int count = (request.getRecipients() != null) ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/campaigns/quick-bulk-send-per-media] Envío masivo con media individual ({} recipientes, Canal: {}).",
                count, request.getCanal());
        logRawRequest("quick-bulk-send-per-media", request);

        var attrs = resolveAttributes(authentication);

        // The flow matches quickBulkSend, except the request goes to sendBulkPerMedia.
        return quickSendIntegrationService.sendBulkPerMedia(request, attrs)
                .doOnSuccess(c -> logRawResponse("quick-bulk-send-per-media", c))
                .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count)));
    }
}
