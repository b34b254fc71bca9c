package com.lanvedor.campaign.integration.sendPdf.controller;

import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.auth.SourceValidationService;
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
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * ==========================================================================
 * QuickSendPdfController - Controlador de Envío Rápido de Campañas (PDF)
 * ==========================================================================
 *
 * Endpoints de integración para recibir campañas desde sistemas externos.
 *
 * POST /api/integration/send-pdf/campaigns/quick-send
 *   [x] 1. Validación de header X-Source (SourceValidationService)
 *   [x] 2. Extracción de atributos de la autenticación (JWT o API key)
 *   [x] 3. Delegación a QuickSendPdfService
 *   [x] 4. Respuesta con código 201 Created
 */
@Slf4j
@RestController
@RequestMapping("/api/integration/send-pdf/campaigns")
@RequiredArgsConstructor
public class QuickSendPdfController {

    private final QuickSendPdfService quickSendPdfService;
    private final SourceValidationService sourceValidationService;

    /**
     * Endpoint de envío rápido individual.
     *
     * @param request   DTO de envío.
     * @param source    Encabezado X-Source obligatorio.
     * @param authentication Autenticación (JWT o API key).
     * @return La campaña recién creada.
     */
    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<Campaign> quickSend(
            @Valid @RequestBody QuickSendPdfRequestDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Source validation gates the whole request: an error or empty result from
        // validateAndNormalize means the service is never called and no campaign is created.
        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-send] source={} canal={}.", validSource, request.getCanal());

                    return quickSendPdfService.sendIndividual(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-send] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-send] Error: {}", e.getMessage()))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    /**
     * Endpoint de envío masivo.
     *
     * @param request   DTO masivo con lista de destinatarios.
     * @param source    Encabezado X-Source obligatorio.
     * @param authentication Autenticación (JWT o API key).
     * @return Respuesta inmediata HTTP 202 Accepted con el ID de la campaña y contador de destinatarios.
     */
    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody QuickBulkSendPdfRequestDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Computed once outside the reactive chain and reused for the log line and the response; a
        // null recipient list gives 0 instead of a NullPointerException.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());

                    return quickSendPdfService.sendBulk(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
                            .map(campaign -> ResponseEntity.accepted().<Map<String, Object>>body(Map.of(
                                    "status", "ACCEPTED",
                                    "id", campaign.getId() != null ? campaign.getId() : 0L,
                                    "message", "Procesando " + count + " destinatarios en background",
                                    "recipients", count
                            )))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    /**
     * Endpoint de envío masivo por medio (delegado a sendBulkPerMedia).
     *
     * @param request   DTO masivo con lista de destinatarios.
     * @param source    Encabezado X-Source obligatorio.
     * @param authentication Autenticación (JWT o API key).
     * @return Respuesta inmediata HTTP 202 Accepted con el ID de la campaña y contador de destinatarios.
     */
    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody QuickBulkSendPdfRequestDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());

                    // Identical to quickBulkSend except that it delegates to sendBulkPerMedia;
                    // keeping the response shape the same lets integrators switch endpoints
                    // without changes.
                    return quickSendPdfService.sendBulkPerMedia(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/send-pdf/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
                            .map(campaign -> ResponseEntity.accepted().<Map<String, Object>>body(Map.of(
                                    "status", "ACCEPTED",
                                    "id", campaign.getId() != null ? campaign.getId() : 0L,
                                    "message", "Procesando " + count + " destinatarios en background",
                                    "recipients", count
                            )))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    /**
     * Extrae el diccionario de claims (attributes) sin importar si es JWT o DB Client.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        // JWT callers hand the service their complete token attributes, including any claims
        // beyond preferred_username.
        if (auth instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        } else if (auth instanceof ApiKeyAuthenticationToken token) {
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).", token.getPreferredUsername(), token.getIntegrationClientId());
            // For API-key clients only preferred_username is forwarded, in a mutable map; the
            // integration client ID is logged but not passed to the service.
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        // Unrecognized authentication types fall through to an immutable empty map, so the service
        // must cope with a missing preferred_username.
        return Collections.emptyMap();
    }
}
