/*
 * Accepts quick sends to one recipient or to many. Each request goes to QuickSendService together
 * with the caller's JWT claims and the channel read from the DTO. The campaign the service returns
 * is mapped to CampaignResponseDto through CampaignMapper. The two endpoints differ only in the
 * service method they call and in how they pick the HTTP status.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.service.services.QuickSendService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
public class QuickSendController {

    private static final Logger log = LoggerFactory.getLogger(QuickSendController.class);

    private final QuickSendService quickSendService;
    private final CampaignMapper campaignMapper;

    /**
     * A successful individual send always answers 201 Created, whatever state the resulting
     * campaign is in.
     */
    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("QUICK_SEND")
    public Mono<CampaignResponseDto> sendQuickIndividual(
            @Valid @RequestBody QuickIndividualSendDto dto,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-send] Envío rápido individual solicitado (Canal: {}).", dto.getCanal());
        // Requires an authenticated JWT principal, because the claims map is read synchronously
        // while the Mono is being built. The channel is passed separately even though it also
        // lives inside the DTO.
        return quickSendService.sendIndividual(dto, principal.getClaims(), dto.getCanal())
                .map(campaignMapper::toDto)
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-send] Envío rápido individual procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-send] Error en envío individual: {}", e.getMessage()));
    }

    @PostMapping("/quick-bulk-send")
    @AuditOperation("QUICK_BULK_SEND")
    public Mono<ResponseEntity<CampaignResponseDto>> sendQuickBulk(
            @Valid @RequestBody QuickBulkSendDto dto,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-bulk-send] Envío rápido masivo solicitado (Canal: {}).", dto.getCanal());
        // Here the status depends on each result, so the body is wrapped in a ResponseEntity
        // instead of relying on @ResponseStatus.
        return quickSendService.sendBulk(dto, principal.getClaims(), dto.getCanal())
                .map(campaign -> {
                    // A scheduled campaign yields 201 Created and any other yields 202 Accepted.
                    // For example, a bulk send whose campaign reports isScheduled() false answers
                    // 202.
                    HttpStatus status = campaign.isScheduled() ? HttpStatus.CREATED : HttpStatus.ACCEPTED;
                    return ResponseEntity.status(status).body(campaignMapper.toDto(campaign));
                })
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-bulk-send] Envío rápido masivo procesado ({}).", v.getStatusCode()))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-bulk-send] Error en envío masivo: {}", e.getMessage()));
    }
}
