/*
 * Rewrites a template toward the UTILITY category using two chained model calls. The first call
 * classifies the template with the same prompt that
 * OpenAITemplateAnalysisServiceImpl.predictCategory uses. Its category, confidence and marketing
 * signals are then placed in a second prompt, which is sent with the optimization system prompt at
 * temperature 0.2. The parsed rewrite is returned with originalCategory set from the first step.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.lanvedor.campaign.client.openai.config.OpenAIPromptLoader;
import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateOptimizationService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de optimización de templates con IA.
 * Sigue el patrón de compliance audit + rewrite.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAITemplateOptimizationServiceImpl implements OpenAITemplateOptimizationService {
    
    private final OpenAIChatService chatService;
    private final OpenAIMapper openAIMapper;
    private final OpenAIPromptLoader promptLoader;
    
    @Override
    public Mono<TemplateAIDto.OptimizeResponse> rewriteToUtility(TemplateAIDto.OptimizeRequest request) {
        // Step 1: Analyze current category
        String analysisPrompt = String.format("""
            Clasifica esta template de WhatsApp Business según las reglas de Meta 2025:
            
            HEADER: %s
            
            BODY: %s
            
            FOOTER: %s
            
            VALORES DE VARIABLES: %s
            
            Aplica las reglas exactas de Meta. Identifica TODAS las señales de marketing presentes. Si hay CUALQUIER duda entre UTILITY y MARKETING, clasifica como MARKETING (Meta aplica este criterio por defecto).""",
            request.getHeaderText() != null ? request.getHeaderText() : "(sin header)",
            request.getBodyText() != null ? request.getBodyText() : "(sin body)",
            request.getFooterText() != null ? request.getFooterText() : "(sin footer)",
            request.getVariableExamples() != null ? request.getVariableExamples() : "(sin variables)"
        );
        
        // The rewrite call starts only after the classification reply is parsed. A parse failure
        // yields an UNKNOWN analysis and does not stop the chain, while an error from either chat
        // call ends the Mono with that error.
        return chatService.chatCompletion(promptLoader.getAnalysisPrompt(), analysisPrompt, 0.0)
            .map(openAIMapper::parseAnalysisResponse)
            .flatMap(analysis -> {
                // Only a null prediction defaults to "MARKETING". The parse fallback "UNKNOWN" is
                // non-null, so it passes through and is reported as the original category.
                String originalCategory = analysis.getPredictedCategory() != null
                    ? analysis.getPredictedCategory()
                    : "MARKETING";
                // Signals are joined with ", ", so ["discount", "urgency"] becomes "discount,
                // urgency". A null or empty list gives a placeholder phrase instead.
                String marketingSignalsSummary = analysis.getMarketingSignals() != null && !analysis.getMarketingSignals().isEmpty()
                ? String.join(", ", analysis.getMarketingSignals())
                : "ninguna detectada explícitamente";

                // Step 2: Rewrite to UTILITY — passes full context of the compliance audit
                String optimizePrompt = String.format("""
                    Categoría actual: %s (confidence: %.2f)
                    Señales de MARKETING detectadas: %s
                    
                    Reescribe esta template completamente a UTILITY eliminando TODAS las señales detectadas:
                    
                    HEADER: %s
                    
                    BODY: %s
                    
                    FOOTER: %s
                    
                    VALORES DE VARIABLES: %s
                    
                    Asegúrate de que utilityProbability sea >= 0.98. Verifica tu resultado contra la lista de señales prohibidas antes de responder.""",
                    originalCategory,
                    analysis.getConfidence(),
                    marketingSignalsSummary,
                    request.getHeaderText() != null ? request.getHeaderText() : "(sin header)",
                    request.getBodyText() != null ? request.getBodyText() : "(sin body)",
                    request.getFooterText() != null ? request.getFooterText() : "(sin footer)",
                    request.getVariableExamples() != null ? request.getVariableExamples() : "(sin variables)"
                );
                
                // The prompt prints confidence with %.2f, so 0.876 appears as 0.88. Temperature
                // 0.2 allows a little more variation for the rewrite than the 0.0 used for
                // classification.
                return chatService.chatCompletion(promptLoader.getOptimizationPrompt(), optimizePrompt, 0.2)
                    .map(openAIMapper::parseOptimizeResponse)
                    .map(response -> {
                        // The category from step one overwrites whatever the model put in
                        // originalCategory. If parsing failed, the empty fallback response carries
                        // only this field.
                        response.setOriginalCategory(originalCategory);
                        return response;
                    });
            });
    }
}
