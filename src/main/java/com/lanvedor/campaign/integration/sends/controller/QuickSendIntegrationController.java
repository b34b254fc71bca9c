/*
 * Exposes three POST endpoints under /api/integration/campaigns: one sends to a single recipient
 * and two send in bulk. Each handler first logs the raw body as JSON. It then validates the
 * X-Source header through SourceValidationService, builds agent attributes from whichever
 * authentication type arrived, and delegates to QuickSendIntegrationService. The validated source
 * is written into the Reactor context under "X-SOURCE" for the service chain. The individual
 * endpoint answers 201 with the Campaign. Both bulk endpoints answer 202 with a summary map
 * carrying status, id, message and recipient count.
 */
package com.lanvedor.campaign.integration.sends.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.auth.SourceValidationService;
import com.lanvedor.campaign.integration.sends.service.QuickSendIntegrationService;

import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Controlador de integración con autenticación dual:
 *   - OAuth2 JWT (JwtAuthenticationToken)
 *   - API Key de base de datos (ApiKeyAuthenticationToken)
 *
 * Los endpoints se encuentran bajo /api/integration/campaigns/**.
 */
@RestController
@RequestMapping("/api/integration/campaigns")
public class QuickSendIntegrationController {

    private static final Logger log = LoggerFactory.getLogger(QuickSendIntegrationController.class);

    private final QuickSendIntegrationService quickSendIntegrationService;
    /**
     * Used only to serialize request and response bodies into log lines.
     */
    private final ObjectMapper objectMapper;
    /**
     * Gates every endpoint: the service call runs only with the value emitted by
     * validateAndNormalize, so a validation error propagates without any send.
     */
    private final SourceValidationService sourceValidationService;

    // ==========================================
    // ENVÍO INDIVIDUAL
    // ==========================================

    /**
     * POST /api/integration/campaigns/quick-send
     * Valida el origen (X-Source), realiza el envío y responde 201 con la campaña creada.
     */
    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<Campaign> quickSend(
            @Valid @RequestBody QuickIndividualSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Runs when the method is called, before the source is validated, so requests with a
        // rejected X-Source are still logged.
        logRawRequest("quick-send", request);
        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/campaigns/quick-send] source={} canal={}.", validSource,  request.getCanal());
                    // contextWrite sits after the service call, so every operator upstream in that
                    // call can read "X-SOURCE". It holds the normalized source, not the raw
                    // header.
                    return quickSendIntegrationService.sendIndividual(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> logRawResponse("quick-send", v))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-send] Error: {}", e.getMessage()))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                        });
    }

    /**
     * POST /api/integration/campaigns/quick-bulk-send
     * Registra el envío masivo y responde 202 (ACCEPTED) con el id de la campaña.
     */
    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody QuickBulkSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Computed once, outside the reactive chain, and reused in the log, the message and the
        // recipients field. A null list yields 0. For example, 3 recipients give the message
        // "Procesando 3 destinatarios en background" with recipients=3.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        logRawRequest("quick-bulk-send", request);
        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/campaigns/quick-bulk-send] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());
                    // The 202 body is built only after sendBulk emits the campaign. The id falls
                    // back to 0L when null because Map.of throws NullPointerException on null
                    // values.
                    return quickSendIntegrationService.sendBulk(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> logRawResponse("quick-bulk-send", v))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
                            .map(campaign -> ResponseEntity.accepted().body(Map.<String, Object>of(
                                    "status",     "ACCEPTED",
                                    "id",         campaign.getId() != null ? campaign.getId() : 0L,
                                    "message",    "Procesando " + count + " destinatarios en background",
                                    "recipients", count)))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    /** POST /api/integration/campaigns/quick-bulk-send-per-media */
    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody QuickBulkSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Same counting rule as quickBulkSend: a null recipients list gives 0.
        final int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        logRawRequest("quick-bulk-send-per-media", request);
        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/campaigns/quick-bulk-send-per-media] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());
                    // The response shape is identical to quick-bulk-send, with the same 0L id
                    // fallback; only the service method differs.
                    return quickSendIntegrationService.sendBulkPerMedia(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> logRawResponse("quick-bulk-send-per-media", v))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
                            .map(campaign -> ResponseEntity.accepted().body(Map.<String, Object>of(
                                    "status",     "ACCEPTED",
                                    "id",         campaign.getId() != null ? campaign.getId() : 0L,
                                    "message",    "Procesando " + count + " destinatarios en background",
                                    "recipients", count)))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    // ==========================================
    // HELPERS
    // ==========================================

    /**
     * Resuelve los atributos del agente autenticado independientemente del método de auth.
     * Para JWT: devuelve los claims del token.
     * Para API Key DB: devuelve un mapa mínimo con preferred_username del token.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        // For a JWT, the token's claims map is passed through as the agent attributes.
        if (auth instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        }
        // For an API key, only preferred_username is forwarded. The integration client id appears
        // in the log but not in the returned map.
        if (auth instanceof ApiKeyAuthenticationToken token) {
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).", token.getPreferredUsername(), token.getIntegrationClientId());
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        // Any other Authentication type, or a null one (instanceof is false for null), yields an
        // empty immutable map instead of failing the request.
        return Collections.emptyMap();
    }

    /**
     * Catches every exception so that a body Jackson cannot serialize only produces a warning and
     * never breaks the request.
     */
    private void logRawRequest(String endpoint, Object request) {
        try {
            log.info("📥 [INTEGRATION-REQUEST][{}] {}", endpoint, objectMapper.writeValueAsString(request));
        } catch (Exception e) {
            log.warn("📥 [INTEGRATION-REQUEST][{}] No se pudo serializar el request: {}", endpoint, e.getMessage());
        }
    }

    /**
     * Called from doOnSuccess, so a serialization failure here is logged as a warning and does not
     * turn a successful send into an error.
     */
    private void logRawResponse(String endpoint, Campaign response) {
        try {
            log.info("📤 [INTEGRATION-RESPONSE][{}] {}", endpoint, objectMapper.writeValueAsString(response));
        } catch (Exception e) {
            log.warn("📤 [INTEGRATION-RESPONSE][{}] No se pudo serializar el response: {}", endpoint, e.getMessage());
        }
    }

    /**
     * Constructor injection: all three collaborators are final and set once here.
     */
    public QuickSendIntegrationController(final QuickSendIntegrationService quickSendIntegrationService,
            final ObjectMapper objectMapper, final SourceValidationService sourceValidationService) {
        this.quickSendIntegrationService = quickSendIntegrationService;
        this.objectMapper = objectMapper;
        this.sourceValidationService = sourceValidationService;
    }

}
