/*
 * Accepts immediate campaign sends to one recipient or to a bulk audience and returns the
 * resulting Campaign with status 201. Each handler passes the validated request DTO, the
 * authenticated JWT's claims map and the DTO's channel to QuickSendService. Only the individual
 * path rewrites its phone number before handing off; bulk requests go through as received. Both
 * endpoints carry AuditOperation labels.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.service.services.QuickSendService;
import com.lanvedor.campaign.utils.PhoneNumberUtil;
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
public class QuickSendController {

    private final QuickSendService quickSendService;

    @PostMapping("/quick-send")
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("QUICK_SEND")
    public Mono<Campaign> sendQuickIndividual(
            @Valid @RequestBody QuickIndividualSendDto dto,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-send] Envío rápido individual solicitado (Canal: {}).", dto.getCanal());
        // Normalization runs after @Valid, so any DTO constraints were checked against the raw
        // phone rather than the normalized form.
        String normalizedPhone = PhoneNumberUtil.validatePhoneNumber(dto.getPhone());
        // A null result leaves the phone as submitted, so the service then receives the raw value
        // instead of failing here.
        if (normalizedPhone != null) {
            dto.setPhone(normalizedPhone);
        }
        // The channel is passed as its own argument even though the service also receives the DTO
        // that holds it.
        return quickSendService.sendIndividual(dto, principal.getClaims(), dto.getCanal())
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-send] Envío rápido individual procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-send] Error en envío individual: {}", e.getMessage()));
    }

    @PostMapping("/quick-bulk-send")
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("QUICK_BULK_SEND")
    public Mono<Campaign> sendQuickBulk(
            @Valid @RequestBody QuickBulkSendDto dto,
            @AuthenticationPrincipal Jwt principal) {
        log.info("🚀 [POST /api/campaigns/quick-bulk-send] Envío rápido masivo solicitado (Canal: {}).", dto.getCanal());
        // There is no phone normalization on this path; the bulk DTO reaches the service as
        // validated.
        return quickSendService.sendBulk(dto, principal.getClaims(), dto.getCanal())
                .doOnSuccess(v -> log.info("🏁 [POST /api/campaigns/quick-bulk-send] Envío rápido masivo procesado."))
                .doOnError(e -> log.error("🚨 [POST /api/campaigns/quick-bulk-send] Error en envío masivo: {}", e.getMessage()));
    }
}
