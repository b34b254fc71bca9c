/*
 * Sends one chat completion POST to OpenAI and reduces the reply to the text of the first choice.
 * Each call builds the body through OpenAIMapper and sends it with a WebClient that the
 * constructor creates. The exchange is handed to OpenAIWebClientUtils.handleWebClientResponse, and
 * the body of the response it emits is then read. The endpoint URL and bearer token come from
 * Spring properties.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.lanvedor.campaign.client.openai.dto.TemplateAIDto;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.utils.OpenAIWebClientUtils;

import io.netty.resolver.DefaultAddressResolverGroup;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * Implementación del servicio de chat completion con OpenAI.
 * Solo maneja llamadas HTTP a la API de chat.
 */
@Slf4j
@Service
public class OpenAIChatServiceImpl implements OpenAIChatService {
    
    /**
     * Built in the constructor rather than injected, so this client and its codec settings belong
     * to this service alone.
     */
    private final WebClient webClient;
    private final OpenAIWebClientUtils openAIWebClientUtils;
    private final OpenAIMapper openAIMapper;
    
    /**
     * Field injection runs after the constructor, so apiUrl and apiKey must not be read inside the
     * constructor.
     */
    @Value("${openai.api.url:https://api.openai.com/v1/chat/completions}")
    private String apiUrl;
    
    @Value("${openai.api.token:}")
    private String apiKey;
    
    public OpenAIChatServiceImpl(
        OpenAIWebClientUtils openAIWebClientUtils,
        OpenAIMapper openAIMapper) {
        
        // Uses the JDK-based DefaultAddressResolverGroup for host name resolution instead of the
        // default Netty resolver.
        HttpClient httpClient = HttpClient.create()
            .resolver(DefaultAddressResolverGroup.INSTANCE);
        
        // Raises the in-memory buffer limit for decoded bodies to 50 * 1024 * 1024 = 52,428,800
        // bytes. A larger response fails during decoding instead of being buffered.
        this.webClient = WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .codecs(configurer -> configurer.defaultCodecs()
                .maxInMemorySize(50 * 1024 * 1024))
            .build();
        
        this.openAIWebClientUtils = openAIWebClientUtils;
        this.openAIMapper = openAIMapper;
    }
    
    @Override
    public Mono<String> chatCompletion(String systemPrompt, String userPrompt) {
        return chatCompletion(systemPrompt, userPrompt, 0.0);
    }
    
    @Override
    public Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature) {
        var request = openAIMapper.buildChatRequest(systemPrompt, userPrompt, temperature);
        
        // The request object is sent as the body and is also passed, with a label, the URL and the
        // method, as separate arguments to handleWebClientResponse.
        return openAIWebClientUtils.handleWebClientResponse(
            webClient.post()
                .uri(apiUrl)
                .header("Authorization", "Bearer " + apiKey)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(request),
            TemplateAIDto.OpenAIResponse.class,
            "OpenAI Chat Completion",
            apiUrl,
            "POST",
            request
        ).map(response -> {
            var body = response.getBody();
            // A missing body or an empty choices list maps to "" instead of an error, so callers
            // get an empty string when there is no answer. Any choices after the first are
            // ignored.
            if (body != null && body.getChoices() != null && !body.getChoices().isEmpty()) {
                return body.getChoices().get(0).getMessage().getContent();
            }
            return "";
        }).doOnError(e -> log.error("Error calling OpenAI: {}", e.getMessage()));
    }
}
