/*
 * Receives notifications and context queries about campaigns from outside callers and forwards
 * each request unchanged to ExternalCampaignService. Each endpoint wraps the service result with
 * start, success and error logs. Both endpoints need a phoneNumber query parameter in addition to
 * their body or path value. Neither carries an AuditOperation label.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CampaignContextDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.ExternalResponseNotificationDto;
import com.lanvedor.campaign.service.services.ExternalCampaignService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequiredArgsConstructor
@Slf4j
public class ExternalCampaignController {

    private final ExternalCampaignService service;

    @PostMapping("/response")
    public Mono<CampaignDetailResponseDto> handleExternalResponse(
            @Valid @RequestBody ExternalResponseNotificationDto request,
            @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/external-campaigns/response] Notificación de respuesta externa recibida (Phone: {}).",
                phoneNumber);
        // The validated body and the query phone are passed on in that order; doOnSuccess also
        // logs when the service completes empty.
        return service.handleExternalResponse(request, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [POST /api/external-campaigns/response] Respuesta externa procesada."))
                .doOnError(e -> log.error("🚨 [POST /api/external-campaigns/response] Error al procesar respuesta externa: {}", e.getMessage()));
    }

    @GetMapping("/context/{phone}")
    public Mono<CampaignContextDto> getCampaignContext(
            @PathVariable String phone,
            @RequestParam String phoneNumber) {
        log.info("🚀 [GET /api/external-campaigns/context/{}] Consultando contexto de campaña (Phone: {}).", phone, phoneNumber);
        return service.getCampaignContext(phone, phoneNumber)
                .doOnSuccess(v -> log.info("🏁 [GET /api/external-campaigns/context/{}] Contexto recuperado.", phone))
                .doOnError(e -> log.error("🚨 [GET /api/external-campaigns/context/{}] Error al recuperar contexto: {}", phone, e.getMessage()));
    }
}
