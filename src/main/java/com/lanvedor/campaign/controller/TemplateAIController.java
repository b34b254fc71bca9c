/*
 * Provides template assistance through two OpenAI client services: analyze returns a category
 * prediction, optimize returns a rewritten template, and apply-analysis stores an analysis result
 * on a catalogued template. The AnalysisResponse returned by analyze has the same type as the body
 * that apply-analysis accepts, so a client can review a prediction and then send it back to be
 * applied. Analyze and apply share one service, and optimize uses the other. Each endpoint carries
 * its own AuditOperation label, and each logs its start, success and error.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateAnalysisService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateOptimizationService;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@Slf4j
public class TemplateAIController {
    /**
     * Prediction and applying results both go through this service, while rewriting goes through
     * optimizationService.
     */
    private final OpenAITemplateAnalysisService analysisService;
    private final OpenAITemplateOptimizationService optimizationService;

    @PostMapping("/analyze")
    @AuditOperation("AI_ANALYZE_TEMPLATE")
    public Mono<TemplateAIDto.AnalysisResponse> analyzeTemplate(@Valid @RequestBody TemplateAIDto.AnalysisRequest request) {
        log.info("🚀 [POST /api/ai/analyze] Analizando plantilla para predicción de categoría Meta.");
        return analysisService.predictCategory(request)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/analyze] Análisis de categoría Meta completado."))
                .doOnError(e -> log.error("🚨 [POST /api/ai/analyze] Error en análisis de categoría: {}", e.getMessage()));
    }

    @PostMapping("/optimize")
    @AuditOperation("AI_OPTIMIZE_TEMPLATE")
    public Mono<TemplateAIDto.OptimizeResponse> optimizeTemplate(@Valid @RequestBody TemplateAIDto.OptimizeRequest request) {
        log.info("🚀 [POST /api/ai/optimize] Optimizando plantilla para categoría UTILITY.");
        return optimizationService.rewriteToUtility(request)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/optimize] Optimización a UTILITY finalizada."))
                .doOnError(e -> log.error("🚨 [POST /api/ai/optimize] Error en optimización: {}", e.getMessage()));
    }

    @PostMapping("/apply-analysis/{templateName}")
    @AuditOperation("AI_APPLY_ANALYSIS")
    public Mono<TemplateCatalog> applyAnalysis(@PathVariable String templateName,
                                               @RequestParam String phoneNumber,
                                               @Valid @RequestBody TemplateAIDto.AnalysisResponse analysis) {
        log.info("🚀 [POST /api/ai/apply-analysis/{}] Aplicando enriquecimiento de IA (phone: {}).", templateName, phoneNumber);
        // Emits the TemplateCatalog entity produced by the service, which is returned directly
        // rather than as a DTO.
        return analysisService.applyAnalysis(templateName, phoneNumber, analysis)
                .doOnSuccess(v -> log.info("🏁 [POST /api/ai/apply-analysis/{}] Enriquecimiento de IA aplicado correctamente.", templateName))
                .doOnError(e -> log.error("🚨 [POST /api/ai/apply-analysis/{}] Error al aplicar enriquecimiento: {}", templateName, e.getMessage()));
    }
}
