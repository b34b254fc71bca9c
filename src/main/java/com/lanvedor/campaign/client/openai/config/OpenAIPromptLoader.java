/*
 * Loads the two prompt texts, analysis and optimization, once at startup from a JSON file,
 * preferring an on-disk data/openai-prompts.json over the classpath copy, and serves them through
 * getters. Spring runs init after the constructor injects the resource loader and mapper; until
 * then both getters return null. A blank key, a missing file or a read error each leaves built-in
 * fallback prompts instead.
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
    /**
     * Set only by init; the getters read these fields with no further loading.
     */
    private String analysisPrompt;
    private String optimizationPrompt;

    @PostConstruct
    public void init() {
        try {
            // 1. Intentar cargar desde disco externo (data/)
            Resource resource = resourceLoader.getResource("file:data/openai-prompts.json");
            // 2. Si no existe, caer al classpath
            if (!resource.exists()) {
                log.info("ℹ️ External prompt file not found in data/, falling back to classpath");
                resource = resourceLoader.getResource("classpath:openai-prompts.json");
            }

            // Checked again because the classpath fallback may be absent too.
            if (resource.exists()) {
                JsonNode root = objectMapper.readTree(resource.getInputStream());

                // Claves: analysis y optimization
                this.analysisPrompt = root.path("analysis").asText();
                this.optimizationPrompt = root.path("optimization").asText();

                // path on a missing key yields a node whose text is empty, so an absent key counts
                // as blank; if either prompt is blank, both are replaced together.
                if (this.analysisPrompt.isBlank() || this.optimizationPrompt.isBlank()) {
                    log.error("❌ openai-prompts.json found but one or more prompts are blank. Check keys 'analysis' and 'optimization'.");
                    this.analysisPrompt = "Eres un asistente de IA experto en WhatsApp.";
                    this.optimizationPrompt = "Optimiza este mensaje para que sea informativo.";
                } else {
                    log.info("✅ AI Prompts loaded successfully from {}", resource.getDescription());
                }
            } else {
                log.error("❌ No prompt file found in data/ nor classpath. AI classification will not work correctly.");
                this.analysisPrompt = "Eres un asistente de IA experto en WhatsApp.";
                this.optimizationPrompt = "Optimiza este mensaje para que sea informativo.";
            }
        } catch (IOException e) {
            // Covers failures opening the stream or parsing the JSON; these fallbacks are shorter
            // than the ones used for a missing file or a blank key.
            log.error("❌ Error loading AI prompts: {}", e.getMessage());
            this.analysisPrompt = "Eres un asistente de IA.";
            this.optimizationPrompt = "Optimiza este mensaje.";
        }
    }

    public OpenAIPromptLoader(final ResourceLoader resourceLoader, final ObjectMapper objectMapper) {
            this.resourceLoader = resourceLoader;
            this.objectMapper = objectMapper;
        }

    public String getAnalysisPrompt() { return analysisPrompt; }
    public String getOptimizationPrompt() { return optimizationPrompt; }
}
