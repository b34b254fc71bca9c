/*
 * Handles calls into the campaign service from outside, under /api/external-campaigns. Both
 * endpoints delegate to ExternalCampaignService and only add log lines around its Mono. Each
 * requires a phoneNumber query parameter, which is forwarded as the last argument after either the
 * validated notification body or the phone path value.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CampaignContextDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.ExternalResponseNotificationDto;
import com.lanvedor.campaign.service.services.ExternalCampaignService;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/external-campaigns")
public class ExternalCampaignController {

    private static final Logger log = LoggerFactory.getLogger(ExternalCampaignController.class);

    private final ExternalCampaignService externalCampaignService;

    @PostMapping("/response")
    public Mono<CampaignDetailResponseDto> handleExternalResponse(
            @Valid @RequestBody ExternalResponseNotificationDto request,
            @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/external-campaigns/response] Notificación de respuesta externa recibida (Phone: {}).", phoneNumber);
        return externalCampaignService.handleExternalResponse(request, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [POST /api/external-campaigns/response] Respuesta externa procesada."))
                .doOnError(e -> log.error("🚨 [POST /api/external-campaigns/response] Error al procesar respuesta externa: {}", e.getMessage()));
    }

    /**
     * Two phone values arrive here: the phone path segment and the phoneNumber query parameter.
     * They are passed to the service in that order, so swapping them changes which value the
     * service treats as which.
     */
    @GetMapping("/context/{phone}")
    public Mono<CampaignContextDto> getCampaignContext(
            @PathVariable String phone,
            @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/external-campaigns/context/{}] Consultando contexto de campaña (Phone: {}).", phone, phoneNumber);
        return externalCampaignService.getCampaignContext(phone, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [GET /api/external-campaigns/context/{}] Contexto recuperado.", phone))
                .doOnError(e -> log.error("🚨 [GET /api/external-campaigns/context/{}] Error al recuperar contexto: {}", phone, e.getMessage()));
    }

    public ExternalCampaignController(final ExternalCampaignService externalCampaignService) {
        this.externalCampaignService = externalCampaignService;
    }
}
