/*
 * Asks the model to classify a template from its header, body, footer and variable examples, and
 * writes a classification back onto a stored template. predictCategory formats a user prompt and
 * sends it with the analysis system prompt from OpenAIPromptLoader at temperature 0.0, then parses
 * the reply with OpenAIMapper. applyAnalysis takes an AnalysisResponse of the kind predictCategory
 * returns. It finds the business phone, then the template under that phone, then updates the
 * category and metadata and saves the template.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.openai.config.OpenAIPromptLoader;
import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.service.services.OpenAITemplateAnalysisService;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de análisis de categorías con IA.
 * Usa el mismo prompt de clasificación que la optimización,
 * pero devuelve un resumen estructurado en vez del rewrite.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAITemplateAnalysisServiceImpl implements OpenAITemplateAnalysisService {
    
    private final OpenAIChatService chatService;
    private final OpenAIMapper openAIMapper;
    private final ObjectMapper objectMapper;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final BusinessPhoneRepository businessPhoneRepository;
    private final OpenAIPromptLoader promptLoader;
    
    @Override
    public Mono<TemplateAIDto.AnalysisResponse> predictCategory(TemplateAIDto.AnalysisRequest request) {
        // Each null part becomes a placeholder such as "(sin body)", so the prompt never shows the
        // word "null". OpenAITemplateOptimizationServiceImpl builds the same prompt text, so a
        // wording change should be made in both.
        String userPrompt = String.format("""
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
        
        // Temperature 0.0 is used for classification. A reply that cannot be parsed gives an
        // UNKNOWN result instead of an error.
        return chatService.chatCompletion(promptLoader.getAnalysisPrompt(), userPrompt, 0.0)
            .map(openAIMapper::parseAnalysisResponse);
    }
    
    /**
     * Evicts every entry of the template_catalog cache, not only this template's entry. An unknown
     * phone number fails with a 404 CustomException, and that error passes through the second
     * switchIfEmpty unchanged. The template 404 is raised only when the phone exists but has no
     * template with this name.
     */
    @Override
    @CacheEvict(value = "template_catalog", allEntries = true)
    public Mono<TemplateCatalog> applyAnalysis(
        String templateName, 
        String phoneNumber,
        TemplateAIDto.AnalysisResponse analysis) {
        
        // 1. Buscar BusinessPhone por número de teléfono
        // 2. Buscar Template por nombre y businessPhoneId
        // 3. Actualizar categoría si la IA sugirió cambio
        // 4. Guardar campos esperados en metadata
        
        return businessPhoneRepository.findByPhoneNumber(phoneNumber)
            .switchIfEmpty(Mono.error(
                new CustomException("BusinessPhone no encontrado: " + phoneNumber, HttpStatus.NOT_FOUND)
            ))
            .flatMap(businessPhone -> 
                templateCatalogRepository.findByNameAndBusinessPhoneId(templateName, businessPhone.getId())
            )
            .switchIfEmpty(Mono.error(
                new CustomException("Plantilla no encontrada: " + templateName, HttpStatus.NOT_FOUND)
            ))
            .flatMap(template -> {
                // Actualizar categoría si fue sugerida
                if (analysis.getPredictedCategory() != null && !analysis.getPredictedCategory().equals("UNKNOWN")) {
                    // The category is overwritten only when the prediction is non-null and not the
                    // "UNKNOWN" parse fallback. Any other string is stored unchanged, for example
                    // "UTILITY" replacing "MARKETING".
                    template.setCategory(analysis.getPredictedCategory());
                }
                
                // Construir metadata
                ObjectNode metadata = template.getMetadata() != null && template.getMetadata().isObject() 
                    ? (ObjectNode) template.getMetadata() : objectMapper.createObjectNode();
                
                // An existing object metadata is changed in place and keeps its other keys.
                // Missing or non-object metadata, such as an array, is replaced by a new object.
                // putArray replaces any earlier expected_fields: old
                // {"a":1,"expected_fields":["x"]} with fields [y, z] becomes
                // {"a":1,"expected_fields":["y","z"]}.
                ArrayNode fieldsNode = metadata.putArray("expected_fields");
                // A null field list leaves expected_fields as an empty array rather than removing
                // the key.
                if (analysis.getExpectedFields() != null) {
                    analysis.getExpectedFields().forEach(fieldsNode::add);
                }
                
                template.setMetadata(metadata);
                // The timestamp comes from LocalDateTime.now, in the system default time zone, and
                // is set when this mapping step runs.
                template.setUpdatedAt(LocalDateTime.now());
                
                // The Mono emits the entity returned by save.
                return templateCatalogRepository.save(template);
            });
    }
}
