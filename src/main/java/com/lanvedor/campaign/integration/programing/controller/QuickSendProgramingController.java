/*
 * Takes programmed campaign sends over three POST endpoints and hands them to
 * QuickSendProgramingService. Each endpoint first validates and normalizes the X-Source header. It
 * then builds a caller attribute map from the Authentication, calls the matching service method,
 * and stores the normalized source in the Reactor context under "X-SOURCE". The individual send
 * returns the service's CampaignResponseDto with 201. Both bulk sends answer 202 with a small map
 * holding the campaign id and the recipient count.
 */
package com.lanvedor.campaign.integration.programing.controller;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.integration.auth.ApiKeyAuthenticationToken;
import com.lanvedor.campaign.integration.auth.SourceValidationService;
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
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Slf4j
@RestController
@RequestMapping("/api/integration/programing/campaigns")
@RequiredArgsConstructor
public class QuickSendProgramingController {

    private final QuickSendProgramingService quickSendProgramingService;
    /**
     * Used by all three endpoints before any service work starts.
     */
    private final SourceValidationService sourceValidationService;

    /**
     * The 201 status comes from the annotation. The bulk endpoints instead set 202 through
     * ResponseEntity.accepted().
     */
    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    public Mono<CampaignResponseDto> quickSend(
            @Valid @RequestBody ProgrammedIndividualSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // The service call sits inside flatMap, so if validation errors or completes empty, no
        // send is attempted.
        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/programing/campaigns/quick-send] source={} canal={}.", validSource, request.getCanal());

                    // contextWrite applies to the operators above it. The service chain can
                    // therefore read "X-SOURCE", but the validation Mono outside this flatMap
                    // cannot.
                    return quickSendProgramingService.sendIndividual(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-send] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-send] Error: {}", e.getMessage()))
                            .contextWrite(ctx -> ctx.put("X-SOURCE", validSource));
                });
    }

    @PostMapping("/quick-bulk-send")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSend(
            @Valid @RequestBody ProgrammedBulkSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        // Computed before validation so the log line and the response body agree. A null recipient
        // list counts as 0 rather than throwing.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/programing/campaigns/quick-bulk-send] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());

                    // The reply only acknowledges acceptance. For 3 recipients the body carries
                    // recipients=3 and the message "Procesando 3 destinatarios en background".
                    return quickSendProgramingService.sendBulk(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-bulk-send] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-bulk-send] Error: {}", e.getMessage()))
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
     * Same flow as quickBulkSend, except the work goes to sendBulkPerMedia. The response shape is
     * identical.
     */
    @PostMapping("/quick-bulk-send-per-media")
    public Mono<ResponseEntity<Map<String, Object>>> quickBulkSendPerMedia(
            @Valid @RequestBody ProgrammedBulkSendDto request,
            @RequestHeader("X-Source") String source,
            Authentication authentication) {

        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;

        return sourceValidationService.validateAndNormalize(source)
                .flatMap(validSource -> {
                    log.info("🚀 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] source={} recipientes={} canal={}.",
                            validSource, count, request.getCanal());

                    // A null campaign id is replaced with 0L because Map.of throws on null values,
                    // which would turn an accepted send into an error.
                    return quickSendProgramingService.sendBulkPerMedia(request, resolveAttributes(authentication))
                            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] Procesado."))
                            .doOnError(e -> log.error("🚨 [POST /api/integration/programing/campaigns/quick-bulk-send-per-media] Error: {}", e.getMessage()))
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
     * Extrae los atributos del usuario desde un JWT o desde un cliente de BD autenticado por API key.
     */
    private Map<String, Object> resolveAttributes(Authentication auth) {
        // A null or unrecognized Authentication fails both instanceof checks and falls through to
        // the empty map.
        if (auth instanceof JwtAuthenticationToken jwt) {
            // JWT callers pass their full claim map unchanged.
            return jwt.getTokenAttributes();
        } else if (auth instanceof ApiKeyAuthenticationToken token) {
            log.info("🔑 [DB-CLIENT] Agente '{}' (cliente ID: {}).", token.getPreferredUsername(), token.getIntegrationClientId());
            // API key callers get a map holding only preferred_username, so any other claim the
            // service looks up will be absent for them.
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("preferred_username", token.getPreferredUsername());
            return attrs;
        }
        // The returned empty map is immutable, so the service must not add entries to the
        // attributes it receives.
        return Collections.emptyMap();
    }
}
