/*
 * Classifies a WhatsApp-style template as UTILITY or MARKETING through the chat service, and
 * separately writes an accepted classification into the template catalog. predictCategory formats
 * the header, body, footer and variable examples into one user prompt. It pairs that prompt with
 * the loaded analysis system prompt, asks for a deterministic answer, and parses the text reply
 * into a TemplateAnalysisResponse. applyAnalysis is an independent step that takes such a response
 * and forwards part of it to the catalog. The two methods share no state.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.lanvedor.campaign.client.openai.config.OpenAIPromptLoader;
import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisRequest;
import com.lanvedor.campaign.client.openai.dto.TemplateAnalysisResponse;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateAnalysisService;
import com.lanvedor.campaign.dto.TemplateCatalogResponseDto;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAITemplateAnalysisServiceImpl implements OpenAITemplateAnalysisService {

    private final OpenAIChatService chatService;
    private final OpenAIMapper openAIMapper;
    /**
     * Supplies the system prompt for classification.
     */
    private final OpenAIPromptLoader promptLoader;
    private final TemplateCatalogService templateCatalogService;

    @Override
    public Mono<TemplateAnalysisResponse> predictCategory(TemplateAnalysisRequest request) {
        log.info("📥 [AI-ANALYZE] Iniciando clasificación de categoría Meta.");

        // Each null part is replaced by a placeholder, so the prompt always has all four labelled
        // sections. For example, a null footer appears as "FOOTER: (sin footer)". The prompt also
        // tells the model to choose MARKETING whenever it is unsure between the two categories.
        String userPrompt = String.format(
                "Clasifica esta template de WhatsApp Business según las reglas de Meta 2025:\n\n" +
                "HEADER: %s\n\nBODY: %s\n\nFOOTER: %s\n\nVALORES DE VARIABLES: %s\n\n" +
                "Aplica las reglas exactas de Meta. Identifica TODAS las señales de marketing presentes. " +
                "Si hay CUALQUIER duda entre UTILITY y MARKETING, clasifica como MARKETING " +
                "(Meta aplica este criterio por defecto).",
                request.getHeaderText() != null ? request.getHeaderText() : "(sin header)",
                request.getBodyText() != null ? request.getBodyText() : "(sin body)",
                request.getFooterText() != null ? request.getFooterText() : "(sin footer)",
                request.getVariableExamples() != null ? request.getVariableExamples() : "(sin variables)");

        // Temperature 0.0 keeps classifications repeatable. The "analysis" schema type lets the
        // mapper build a request and parse a reply of the matching shape.
        return chatService.chatCompletion(promptLoader.getAnalysisPrompt(), userPrompt, 0.0, "analysis")
                .map(openAIMapper::parseAnalysisResponse)
                .doOnSuccess(r -> log.info("✅ [AI-ANALYZE] Categoría predicha: {} (confidence: {})",
                        r.getPredictedCategory(), r.getConfidence()))
                .doOnError(e -> log.error("❌ [AI-ANALYZE] Error en clasificación de categoría: {}", e.getMessage()));
    }

    @Override
    public Mono<TemplateCatalogResponseDto> applyAnalysis(String templateName, String phoneNumber, TemplateAnalysisResponse analysis) {
        // Reads analysis.getPredictedCategory() before any call, so analysis must be non-null.
        log.info("📥 [AI-APPLY] Aplicando enriquecimiento de IA a plantilla '{}' (phone: '{}', categoría: {})",
                templateName, phoneNumber, analysis.getPredictedCategory());

        // Only the predicted category and expected fields reach the catalog. Confidence and
        // marketing signals from the analysis are not passed on.
        return templateCatalogService.applyAIEnrichment(
                templateName,
                phoneNumber,
                analysis.getPredictedCategory(),
                analysis.getExpectedFields())
                .doOnSuccess(t -> log.info("✅ [AI-APPLY] Plantilla '{}' enriquecida correctamente", templateName))
                .doOnError(e -> log.error("❌ [AI-APPLY] Error en apply para '{}': {}", templateName, e.getMessage()));
    }
}
