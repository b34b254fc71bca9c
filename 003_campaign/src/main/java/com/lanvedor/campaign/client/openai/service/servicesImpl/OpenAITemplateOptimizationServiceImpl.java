/*
 * Rewrites a template so that it classifies as UTILITY, using two chained model calls. It first
 * sends the same four text parts through the analysis service's classification. If that result is
 * UTILITY with enough confidence, it returns the original texts unchanged and makes no second
 * call. Otherwise it builds a rewrite prompt that carries the first result's category, confidence
 * and detected signals. It then calls the chat service with the optimization prompt and the
 * "optimize" schema, and stamps the step-one category onto the parsed result.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.lanvedor.campaign.client.openai.config.OpenAIPromptLoader;
import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateOptimizeResponse;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateAnalysisService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateOptimizationService;

import java.util.Collections;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAITemplateOptimizationServiceImpl implements OpenAITemplateOptimizationService {

    private final OpenAIChatService chatService;
    private final OpenAIMapper openAIMapper;
    private final OpenAIPromptLoader promptLoader;
    /**
     * Step one goes through this service, so it uses exactly the same prompt and parsing as a
     * standalone classification.
     */
    private final OpenAITemplateAnalysisService analysisService;

    /**
     * The comparison is inclusive. With the default 0.95, UTILITY at confidence 0.95 skips the
     * rewrite, while UTILITY at 0.94 is still rewritten.
     */
    @Value("${openai.optimization.utility-confidence-threshold:0.95}")
    private double utilityConfidenceThreshold;

    /**
     * Flujo combinado en 2 pasos:
     *
     * PASO 1 — Predicción (temperatura 0.0):
     *   Clasifica la categoría original y detecta señales de marketing.
     *   Si ya es UTILITY con confidence ≥ threshold → retorna sin cambios.
     *
     * PASO 2 — Reescritura (temperatura 0.2):
     *   Solo si no es UTILITY: usa la lista de señales detectadas para eliminarlas del texto.
     *   Incluye el análisis previo en el prompt para mayor precisión en la reescritura.
     */
    @Override
    public Mono<TemplateOptimizeResponse> rewriteToUtility(TemplateOptimizeRequest request) {
        // Only the four text fields are copied, so the classification sees exactly the text that
        // may be rewritten.
        TemplateAnalysisRequest analysisRequest = TemplateAnalysisRequest.builder()
                .headerText(request.getHeaderText())
                .bodyText(request.getBodyText())
                .footerText(request.getFooterText())
                .variableExamples(request.getVariableExamples())
                .build();
        log.info("📥 [AI-OPTIMIZE] Iniciando reescritura a UTILITY.");

        // Paso 1: predicción con temperatura 0 para saber exactamente qué cambiar
        return analysisService.predictCategory(analysisRequest)
                .flatMap(analysis -> {
                    // A missing category is treated as MARKETING, so it never triggers the early
                    // return and is reported as the original category.
                    String originalCategory = analysis.getPredictedCategory() != null
                            ? analysis.getPredictedCategory() : "MARKETING";
                    // Joins the signals for both the log and the prompt. For example,
                    // ["descuento", "urgencia"] becomes "descuento, urgencia", while null or an
                    // empty list becomes a fixed placeholder.
                    String marketingSignalsSummary = analysis.getMarketingSignals() != null && !analysis.getMarketingSignals().isEmpty()
                            ? String.join(", ", analysis.getMarketingSignals())
                            : "ninguna detectada explícitamente";

                    log.info("📊 [AI-OPTIMIZE] Análisis previo: categoría={}, confidence={}, señales={}",
                            originalCategory, analysis.getConfidence(), marketingSignalsSummary);

                    // Si ya es UTILITY con alta confianza, retornar sin cambios
                    if ("UTILITY".equals(originalCategory) && analysis.getConfidence() >= utilityConfidenceThreshold) {
                        log.info("⏩ [AI-OPTIMIZE] Plantilla ya es UTILITY con confidence {}. No se requiere reescritura.", analysis.getConfidence());
                        // The category match is case-sensitive, so "utility" does not take this
                        // path. The early result echoes the input texts, uses the step-one
                        // confidence as utilityProbability, and has empty removed-signal and
                        // warning lists.
                        return Mono.just(TemplateOptimizeResponse.builder()
                                .originalCategory(originalCategory)
                                .optimizedHeaderText(request.getHeaderText())
                                .optimizedBodyText(request.getBodyText())
                                .optimizedFooterText(request.getFooterText())
                                .optimizedVariableExamples(request.getVariableExamples())
                                .changesMade(Collections.singletonList("No se requieren cambios. La plantilla ya cumple la categoría UTILITY."))
                                .utilityProbability(analysis.getConfidence())
                                .removedSignals(Collections.emptyList())
                                .complianceWarnings(Collections.emptyList())
                                .build());
                    }

                    // Paso 2: reescritura informada por las señales detectadas
                    String optimizePrompt = String.format(
                            "Categoría actual: %s (confidence: %.2f)\n" +
                            "Señales de MARKETING detectadas: %s\n\n" +
                            "Reescribe esta template completamente a UTILITY eliminando TODAS las señales detectadas:\n\n" +
                            "HEADER: %s\n\nBODY: %s\n\nFOOTER: %s\n\nVALORES DE VARIABLES: %s\n\n" +
                            "Asegúrate de que utilityProbability sea >= 0.98. " +
                            "Verifica tu resultado contra la lista de señales prohibidas antes de responder.",
                            originalCategory, analysis.getConfidence(), marketingSignalsSummary,
                            request.getHeaderText() != null ? request.getHeaderText() : "(sin header)",
                            request.getBodyText() != null ? request.getBodyText() : "(sin body)",
                            request.getFooterText() != null ? request.getFooterText() : "(sin footer)",
                            request.getVariableExamples() != null ? request.getVariableExamples() : "(sin variables)");

                    // The rewrite prompt formats confidence with two decimals in the JVM default
                    // locale, so 0.873 appears as 0.87, or as 0,87 under a Spanish locale.
                    // Temperature 0.2 allows slight variation in wording, unlike the deterministic
                    // classification.
                    return chatService.chatCompletion(promptLoader.getOptimizationPrompt(), optimizePrompt, 0.2, "optimize")
                            .map(openAIMapper::parseOptimizeResponse)
                            // Asegurar que originalCategory esté en la respuesta
                            .map(response -> {
                                // Overwrites whatever category the model returned with the
                                // step-one value, including the MARKETING fallback, by mutating
                                // the parsed response.
                                response.setOriginalCategory(originalCategory);
                                return response;
                            });
                })
                .doOnSuccess(r -> log.info("✅ [AI-OPTIMIZE] Reescritura completada — utilityProbability: {}", r.getUtilityProbability()))
                .doOnError(e -> log.error("❌ [AI-OPTIMIZE] Error en reescritura a UTILITY: {}", e.getMessage()));
    }
}
