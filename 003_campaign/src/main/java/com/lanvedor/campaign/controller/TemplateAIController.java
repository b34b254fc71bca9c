/*
 * Exposes three POST endpoints under /api/ai. Each one passes its request to one of two injected
 * services and returns that service's Mono unchanged, adding only log lines around it. The
 * TemplateAnalysisResponse that /analyze produces is the same type /apply-analysis accepts as its
 * body, so a client can post an analysis back together with a template name and a phone number.
 * Every endpoint carries an @AuditOperation tag, and the controller keeps no state between calls.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisResponse;
import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeResponse;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateAnalysisService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateOptimizationService;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/ai")
@RequiredArgsConstructor
public class TemplateAIController {

    private static final Logger log = LoggerFactory.getLogger(TemplateAIController.class);

    private final OpenAITemplateAnalysisService analysisService;
    private final OpenAITemplateOptimizationService optimizationService;

    @PostMapping("/analyze")
    @AuditOperation("AI_ANALYZE_TEMPLATE")
    public Mono<TemplateAnalysisResponse> analyzeTemplate(
            @Valid @RequestBody TemplateAnalysisRequest request) {
        // This line is written as soon as the method is called, before the returned Mono is
        // subscribed, so it appears even if the service call later fails.
        log.info("🚀 [POST /api/ai/analyze] Analizando plantilla para predicción de categoría Meta.");
        // doOnSuccess also fires when the Mono completes empty (with v null), so the completion
        // log line does not prove that a response body was produced.
        return analysisService.predictCategory(request)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/analyze] Análisis de categoría Meta completado."))
                .doOnError(e -> log.error("🚨 [POST /api/ai/analyze] Error en análisis de categoría: {}", e.getMessage()));
    }

    @PostMapping("/optimize")
    @AuditOperation("AI_OPTIMIZE_TEMPLATE")
    public Mono<TemplateOptimizeResponse> optimizeTemplate(
            @Valid @RequestBody TemplateOptimizeRequest request) {
        log.info("🚀 [POST /api/ai/optimize] Optimizando plantilla para categoría UTILITY.");
        return optimizationService.rewriteToUtility(request)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/optimize] Optimización a UTILITY finalizada."))
                .doOnError(e -> log.error("🚨 [POST /api/ai/optimize] Error en optimización: {}", e.getMessage()));
    }

    @PostMapping("/apply-analysis/{templateName}")
    @AuditOperation("AI_APPLY_ANALYSIS")
    public Mono<TemplateCatalogResponseDto> applyAnalysis(
            @PathVariable String templateName,
            @RequestParam String phoneNumber,
            @RequestBody TemplateAnalysisResponse analysis) {
        // @RequestBody is required by default, so analysis is non-null here. The predicted
        // category logged is the one the client sent, before the service sees it.
        log.info("🚀 [POST /api/ai/apply-analysis/{}] Aplicando enriquecimiento de IA (phone: {}, categoría: {}).",
                templateName, phoneNumber, analysis.getPredictedCategory());
        return analysisService.applyAnalysis(templateName, phoneNumber, analysis)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/apply-analysis/{}] Enriquecimiento de IA aplicado correctamente.", templateName))
                .doOnError(e -> log.error("🚨 [POST /api/ai/apply-analysis/{}] Error al aplicar enriquecimiento: {}", templateName, e.getMessage()));
    }
}
