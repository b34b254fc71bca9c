/*
 * Sends chat-completion requests to the OpenAI HTTP endpoint and reduces each reply to the text of
 * its first choice. init builds one WebClient after property injection, with the configured
 * connect and response timeouts and a larger in-memory decoding buffer. All three chatCompletion
 * overloads build an OpenAIRequest through the mapper and end in sendRequest, which uses that
 * shared client. A missing token is reported twice: by an error log at startup, and at call time
 * by an immediate UNAUTHORIZED error, so no HTTP request is sent without a key.
 */
package com.lanvedor.campaign.client.openai.service.servicesImpl;

import com.lanvedor.campaign.client.openai.dto.OpenAIRequest;
import com.lanvedor.campaign.client.openai.dto.OpenAIResponse;
import com.lanvedor.campaign.client.openai.mapper.OpenAIMapper;
import com.lanvedor.campaign.client.openai.service.services.OpenAIChatService;
import com.lanvedor.campaign.client.openai.utils.OpenAIWebClientUtils;
import com.lanvedor.campaign.exceptions.OpenAIApiException;

import io.netty.channel.ChannelOption;
import io.netty.resolver.DefaultAddressResolverGroup;

import jakarta.annotation.PostConstruct;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

@Slf4j
@Service
@RequiredArgsConstructor
public class OpenAIChatServiceImpl implements OpenAIChatService {

    /**
     * Takes the prepared request spec together with a label, URL, method and request body, and
     * produces the wrapped response whose body sendRequest reads.
     */
    private final OpenAIWebClientUtils openAIWebClientUtils;
    private final OpenAIMapper openAIMapper;

    /**
     * Defaults to the public chat completions URL when the property is absent.
     */
    @Value("${openai.api.url:https://api.openai.com/v1/chat/completions}")
    private String apiUrl;

    /**
     * Defaults to empty, and sendRequest treats empty or whitespace-only exactly like unset.
     */
    @Value("${openai.api.token:}")
    private String apiKey;

    @Value("${openai.api.connect-timeout-ms:10000}")
    private int connectTimeoutMs;

    @Value("${openai.api.response-timeout-ms:30000}")
    private int responseTimeoutMs;

    private WebClient webClient;

    @PostConstruct
    public void init() {
        // DefaultAddressResolverGroup makes Netty resolve hosts with the JVM's own resolver. The
        // connect timeout bounds opening the TCP connection, and responseTimeout bounds the wait
        // for a response once the request is sent.
        HttpClient httpClient = HttpClient.create()
                .resolver(DefaultAddressResolverGroup.INSTANCE)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMs)
                .responseTimeout(Duration.ofMillis(responseTimeoutMs));

        // 50 * 1024 * 1024 = 52,428,800 bytes raises WebClient's default in-memory limit for
        // decoding a body. A larger reply fails to decode.
        this.webClient = WebClient.builder()
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024))
                .build();

        // Only logs: the bean still starts, and each later call fails in sendRequest instead.
        if (apiKey == null || apiKey.isBlank()) {
            log.error("❌ [OPENAI] openai.api.token no está configurado. Las llamadas a OpenAI fallarán con 401.");
        } else {
            log.info("✅ [OPENAI] Configuración OK — connect-timeout: {}ms, response-timeout: {}ms", connectTimeoutMs, responseTimeoutMs);
        }
    }

    @Override
    public Mono<String> chatCompletion(String systemPrompt, String userPrompt) {
        // Temperature 0.0 is the default when the caller gives none.
        return chatCompletion(systemPrompt, userPrompt, 0.0);
    }

    @Override
    public Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature) {
        return sendRequest(openAIMapper.buildChatRequest(systemPrompt, userPrompt, temperature));
    }

    @Override
    public Mono<String> chatCompletion(String systemPrompt, String userPrompt, double temperature, String schemaType) {
        // schemaType is handed to the mapper unchanged. The services in this document pass
        // "analysis" and "optimize".
        return sendRequest(openAIMapper.buildChatRequest(systemPrompt, userPrompt, temperature, schemaType));
    }

    private Mono<String> sendRequest(OpenAIRequest request) {
        // The check runs per call and returns the error Mono before any request is built, so this
        // 401 status is produced locally and not by the server.
        if (apiKey == null || apiKey.isBlank()) {
            return Mono.error(new OpenAIApiException(
                    HttpStatus.UNAUTHORIZED,
                    "openai.api.token no está configurado"));
        }
        return openAIWebClientUtils.handleWebClientResponse(
                        webClient.post()
                                .uri(apiUrl)
                                .header(HttpHeaders.AUTHORIZATION, "Bearer " + apiKey)
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(request),
                        OpenAIResponse.class,
                        "OpenAI Chat Completion",
                        apiUrl,
                        "POST",
                        request
                )
                .map(response -> {
                    // A null body, null choices or an empty choices list all map to "". For
                    // example, a reply with "choices": [] emits an empty string and no error. Only
                    // the first choice is ever read.
                    OpenAIResponse body = response.getBody();
                    if (body != null && body.getChoices() != null && !body.getChoices().isEmpty()) {
                        return body.getChoices().get(0).getMessage().getContent();
                    }
                    return "";
                })
                .doOnError(e -> log.error("Error calling OpenAI: {}", e.getMessage()));
    }
}
