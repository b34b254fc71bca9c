/*
 * Loads two prompt texts once, after construction: first from data/openai-prompts.json on the file
 * system, otherwise from openai-prompts.json on the classpath, reading its "analysis" and
 * "optimization" keys. If neither resource exists, or reading fails, fixed fallback strings are
 * used. The getters return whatever init stored, and null if it has not run.
 */
package com.lanvedor.campaign.client.openai.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
public class OpenAIPromptLoader {

    private static final Logger log = LoggerFactory.getLogger(OpenAIPromptLoader.class);
    private final ResourceLoader resourceLoader;
    private final ObjectMapper objectMapper;

    private String analysisPrompt;
    private String optimizationPrompt;

    public OpenAIPromptLoader(ResourceLoader resourceLoader, ObjectMapper objectMapper) {
        this.resourceLoader = resourceLoader;
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    public void init() {
        try {
            // The "file:" prefix makes the path relative to the process working directory, not the
            // classpath.
            Resource resource = resourceLoader.getResource("file:data/openai-prompts.json");
            if (!resource.exists()) {
                log.info("ℹ️ External prompt file not found in data/, falling back to classpath");
                resource = resourceLoader.getResource("classpath:openai-prompts.json");
            }

            if (resource.exists()) {
                JsonNode root = objectMapper.readTree(resource.getInputStream());
                // path(...).asText() returns an empty string for a missing key, so a file without
                // "analysis" yields "" rather than a fallback.
                this.analysisPrompt = root.path("analysis").asText();
                this.optimizationPrompt = root.path("optimization").asText();
                log.info("✅ AI Prompts loaded successfully from {}", resource.getDescription());
            } else {
                log.warn("⚠️ No prompt file found anywhere. Using hardcoded emergency fallbacks.");
                this.analysisPrompt = "Eres un asistente de IA experto en WhatsApp.";
                this.optimizationPrompt = "Optimiza este mensaje para que sea informativo.";
            }
        } catch (IOException e) {
            log.error("❌ Error loading AI prompts: {}", e.getMessage());
            this.analysisPrompt = "Eres un asistente de IA.";
            this.optimizationPrompt = "Optimiza este mensaje.";
        }
    }

    public String getAnalysisPrompt() {
        return analysisPrompt;
    }

    public String getOptimizationPrompt() {
        return optimizationPrompt;
    }
}
