/*
 * Creates scheduled campaigns for a single recipient or for many and answers each successful
 * request with 201 and a CampaignResponseDto. Each handler passes the validated request, the
 * claims map of the authenticated JWT and the request's channel to ProgrammedSendService. It
 * shares the /api/campaigns base path with QuickSendController, so the two controllers' sub-paths
 * must stay distinct. Both endpoints carry their own AuditOperation labels.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.service.services.ProgrammedSendService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/campaigns")
@RequiredArgsConstructor
@Slf4j
public class ProgrammedSendController {

    private final ProgrammedSendService programmedSendService;

    /**
     * The path, like the audit label, keeps the spelling "programer"; callers must use it exactly
     * as written.
     */
    @PostMapping("/quick-programer-individual-send")
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("PROGRAMER_INDIVIDUAL_CAMPAIGN")
    public Mono<CampaignResponseDto> createIndividualProgrammedCampaign(
            @Valid @RequestBody ProgrammedIndividualSendDto request,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-programer-individual-send] Solicitud de campaña programada individual (Canal: {}).", request.getCanal());
        // doOnError records only the exception message, not its stack trace, and the error still
        // propagates to the framework, which builds the response.
        return programmedSendService.createIndividualProgrammed(request, principal.getClaims(), request.getCanal())
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-programer-individual-send] Campaña individual programada creada."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-programer-individual-send] Error: {}", e.getMessage()));
    }

    @PostMapping("/quick-programer-bulk-send")
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("PROGRAMER_BULK_CAMPAIGN")
    public Mono<CampaignResponseDto> createBulkProgrammedCampaign(
            @Valid @RequestBody ProgrammedBulkSendDto request,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-programer-bulk-send] Solicitud de campaña masiva programada (Canal: {}).", request.getCanal());
        // Uses the same argument order as the individual case (request, claims, channel), with the
        // bulk DTO in place of the individual one.
        return programmedSendService.createBulkProgrammed(request, principal.getClaims(), request.getCanal())
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-programer-bulk-send] Campaña masiva programada creada."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-programer-bulk-send] Error: {}", e.getMessage()));
    }
}
