/*
 * Exposes three POST endpoints that schedule quick sends: an individual send answered with 201 and
 * the service's campaign, and two bulk variants answered with 202 and a small summary map. Each
 * handler logs the request and turns the caller's Authentication into an attribute map through
 * resolveAttributes. It then passes the validated body and those attributes to the injected
 * service. Service errors are logged by message only and still reach the caller. The two bulk
 * handlers differ only in the service method they call and in their log text.
 */
package com.lanvedor.campaign.integration.programing.controller;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.programing.service.QuickSendProgramingService;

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

/**
 * API de Programación Rápida.
 * Maneja envíos individuales y masivos (con y sin multimedia por destinatario).
 */
@Slf4j
@RestController
@RequestMapping("/api/integration/programing/campaigns")
@RequiredArgsConstructor
public class QuickSendProgramingController {

    /**
     * This is the only collaborator, injected through the Lombok-generated constructor, and all
     * sending logic sits behind it.
     */
    private final QuickSendProgramingService quickSendProgramingService;

    /**
     * Envío individual.
     *
     * @param request        Datos del mensaje y plantilla.
     * @param authentication Contexto de seguridad del cliente.
     * @return Respuesta con los detalles de la campaña creada.
     */
    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<CampaignResponseDto> quickSend(
            @Valid @RequestBody ProgrammedIndividualSendDto request,
            Authentication authentication) {
        log.info("🚀 [POST /api/integration/programing/campaigns/quick-send] Envío individual (Canal: {}).",
                 request.getCanal());
        // resolveAttributes runs at once, while the pipeline is assembled, not when it is
        // subscribed. The 201 status comes from the annotation, so whatever campaign the service
        // emits becomes the body unchanged.
        return quickSendProgramingService.sendIndividual(request, resolveAttributes(authentication))
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-send] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-send] Error: {}", e.getMessage()));
    }

    /**
     * Envío masivo.
     *
     * @param request        DTO con recipients y canal.
     * @param authentication Contexto de seguridad.
     * @return 202 ACCEPTED con ID y resumen del envío.
     */
    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody ProgrammedBulkSendDto request,
            Authentication authentication) {
        // The count is taken once from the request and reused in the log line and the response,
        // and a null recipients list gives 0 instead of a NullPointerException. For example, with
        // three recipients the body's message reads "Procesando 3 destinatarios en background" and
        // recipients is 3.
        var count = (request.getRecipients() != null) ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/programing/campaigns/quick-bulk-send] Envío masivo ({} recipientes, Canal: {}).", count, request.getCanal());
        // Map.of rejects null values, so a campaign without an ID is reported with id 0 instead of
        // failing while the 202 body is built. The summary describes the request as received, not
        // how many messages the service went on to accept.
        return quickSendProgramingService.sendBulk(request, resolveAttributes(authentication))
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-bulk-send] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count)));
    }

    /**
     * Envío masivo con archivo multimedia individual por destinatario.
     *
     * @param request        DTO con recipients (cada uno con su media propio)
     * @param authentication Contexto de seguridad
     * @return 202 ACCEPTED con ID y resumen del envío
     */
    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody ProgrammedBulkSendDto request,
            Authentication authentication) {
        // Same null-safe count as quickBulkSend; only the service method called differs.
        var count = (request.getRecipients() != null) ? request.getRecipients().size() : 0;
        log.info("🚀 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] Envío masivo con media individual ({} recipientes, Canal: {}).", count, request.getCanal());
        // The response has the same shape as quickBulkSend's, including the fallback id 0 when the
        // campaign has no ID.
        return quickSendProgramingService.sendBulkPerMedia(request, resolveAttributes(authentication))
                .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] Procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
                .map(campaign -> ResponseEntity.accepted().body(Map.of(
                        "status", "ACCEPTED",
                        "id", campaign.getId() != null ? campaign.getId() : 0L,
                        "message", "Procesando " + count + " destinatarios en background",
                        "recipients", count)));
    }

    /**
     * Converts the authentication into the attribute map the service consumes. JWT callers pass
     * every token claim, and API-key callers get a map with only preferred_username, the same key
     * the standard OpenID Connect claim uses. Any other type, including a null authentication
     * since instanceof is then false, yields an empty immutable map.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        if (auth instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        } else if (auth instanceof ApiKeyAuthenticationToken token) {
            // The integration client ID is only logged here and is not placed in the attributes.
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).",
                token.getPreferredUsername(), token.getIntegrationClientId());
            var attrs = new HashMap<String, Object>();
            // preferredUsername is null for a token built with the key-only constructor, and
            // HashMap stores that null where Map.of would throw.
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        return Collections.<String, Object>emptyMap();
    }
}
