package com.lanvedor.campaign.integration.data.controller;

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

/**
 * API de Integración de Datos.
 * Endpoints para consultar contexto de campaña y notificar respuestas externas.
 */
@Slf4j
@RestController
@RequestMapping("/api/integration/data")
@RequiredArgsConstructor
public class DataIntegrationController {

    private final ExternalCampaignService externalCampaignService;

    /**
     * Obtiene el contexto detallado de una campaña para un teléfono específico.
     *
     * @param phone       Identificador recibido en la ruta.
     * @param phoneNumber El número de teléfono del destinatario.
     * @return Un Mono con el contexto detallado.
     */
    @GetMapping("/context/{phone}")
    public Mono<CampaignContextDto> getCampaignContext(@PathVariable String phone, @RequestParam String phoneNumber) {
        // Two phone values are taken, one from the path and one from the query string, and both
        // are passed through unchanged to the service.
        log.info("🚀 [GET /api/integration/data/context/{}] Consultando contexto de campaña (Phone: {}).", phone, phoneNumber);
        // The doOn hooks only log; an error still propagates to the caller untouched, and
        // doOnSuccess also fires with null when the service completes empty.
        return externalCampaignService.getCampaignContext(phone, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [GET /api/integration/data/context/{}] Contexto recuperado.", phone))
            .doOnError(e -> log.error("🚨 [GET /api/integration/data/context/{}] Error: {}", phone, e.getMessage()));
    }

    /**
     * Informa a la plataforma interna sobre una respuesta externa de un cliente.
     *
     * @param request     Detalles de la respuesta externa.
     * @param phoneNumber Número de teléfono del cliente.
     * @return La respuesta procesada.
     */
    @PostMapping("/response")
    public Mono<CampaignDetailResponseDto> handleExternalResponse(
            @Valid @RequestBody ExternalResponseNotificationDto request,
            @RequestParam String phoneNumber) {
        log.info("🚀 [POST /api/integration/data/response] Notificación de respuesta externa (Phone: {}).", phoneNumber);
        // phoneNumber is a required query parameter, so a request without it is rejected before
        // the service is called.
        return externalCampaignService.handleExternalResponse(request, phoneNumber)
            .doOnSuccess(v -> log.info("🏁 [POST /api/integration/data/response] Respuesta procesada."))
            .doOnError(e -> log.error("🚨 [POST /api/integration/data/response] Error: {}", e.getMessage()));
    }
}
