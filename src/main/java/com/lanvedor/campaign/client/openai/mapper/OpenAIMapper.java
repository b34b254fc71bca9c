/*
 * Builds two-message chat requests for the gpt-4o model and turns the model's JSON text reply into
 * analysis or optimization DTOs. Every request holds a system message followed by a user message.
 * Parsing first passes the reply through OpenAIUtils.cleanJsonResponse and then reads it with the
 * injected Jackson ObjectMapper. Parse failures do not propagate: they are logged and replaced by
 * a fallback object, so callers get a value back instead of an error.
 */
package com.lanvedor.campaign.client.openai.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.client.openai.constants.OpenAIConstants;
import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.client.openai.utils.OpenAIUtils;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Mapper para construir requests y parsear responses de OpenAI.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class OpenAIMapper {
    
    private final ObjectMapper objectMapper;
    
    /**
     * Construye un request de chat completion simple.
     */
    public TemplateAIDto.OpenAIRequest buildChatRequest(
        String systemPrompt,
        String userPrompt) {
        // Defaults temperature to 0.0, the same default used by
        // OpenAIChatServiceImpl.chatCompletion.
        return buildChatRequest(systemPrompt, userPrompt, 0.0);
    }
    
    /**
     * Construye un request de chat completion con temperatura configurable.
     */
    public TemplateAIDto.OpenAIRequest buildChatRequest(
        String systemPrompt,
        String userPrompt,
        double temperature) {
        
        // The message list holds exactly two entries in a fixed order, system then user. List.of
        // makes the list immutable.
        return TemplateAIDto.OpenAIRequest.builder()
            .model(OpenAIConstants.MODEL_GPT_4O)
            .messages(List.of(
                TemplateAIDto.Message.builder()
                    .role(OpenAIConstants.ROLE_SYSTEM)
                    .content(systemPrompt)
                    .build(),
                TemplateAIDto.Message.builder()
                    .role(OpenAIConstants.ROLE_USER)
                    .content(userPrompt)
                    .build()
            ))
            .temperature(temperature)
            .build();
    }
    
    /**
     * Parsea la respuesta de análisis desde el JSON del LLM.
     */
    public TemplateAIDto.AnalysisResponse parseAnalysisResponse(String content) {
        // Any exception from cleaning or deserializing, such as malformed JSON or a field type
        // mismatch, is caught below.
        try {
            String cleanJson = OpenAIUtils.cleanJsonResponse(content);
            return objectMapper.readValue(cleanJson, TemplateAIDto.AnalysisResponse.class);
        } catch (Exception e) {
            log.error("Error parsing analysis response: {}", e.getMessage());
            // The fallback category "UNKNOWN" is the value that
            // OpenAITemplateAnalysisServiceImpl.applyAnalysis checks for to skip a category
            // change. All other fields stay at their builder defaults.
            return TemplateAIDto.AnalysisResponse.builder()
                .predictedCategory("UNKNOWN")
                .reasoning("Error analizando respuesta de IA")
                .build();
        }
    }
    
    /**
     * Parsea la respuesta de optimización desde el JSON del LLM.
     */
    public TemplateAIDto.OptimizeResponse parseOptimizeResponse(String content) {
        try {
            String cleanJson = OpenAIUtils.cleanJsonResponse(content);
            return objectMapper.readValue(cleanJson, TemplateAIDto.OptimizeResponse.class);
        } catch (Exception e) {
            log.error("Error parsing optimize response: {}", e.getMessage());
            // An empty response object is returned on failure.
            // OpenAITemplateOptimizationServiceImpl still sets originalCategory on it, so that may
            // be its only filled field.
            return new TemplateAIDto.OptimizeResponse();
        }
    }
}
