/*
 * Calls the TSA HTTP service through the whatsappWebClient bean, reading URL templates, a custom
 * header name and its token from Spring configuration on every call. sendMesssageToAsesor stamps
 * the configured callback URL onto the request, fills the channel placeholder with the callback id
 * and POSTs the model as JSON, decoding a ResponseMessageEvent. closeConvesation fills the
 * identifier and account placeholders and sends a PUT with no body, returning the raw reply text.
 * Both only log the reply and re-emit it; errors are not handled here and reach the subscriber.
 */
package com.lanvedor.campaign.client.tsa.service;

import com.lanvedor.campaign.client.tsa.TsaApiService;
import com.lanvedor.campaign.client.tsa.models.ResponseMessageEvent;
import com.lanvedor.campaign.data.tsa.RequestMessageModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class TsaApiServiceImpl implements TsaApiService {

    private static final Logger log = LoggerFactory.getLogger(TsaApiServiceImpl.class);

    private final WebClient webClient;

    private final Environment env;

    public TsaApiServiceImpl(@Qualifier("whatsappWebClient") WebClient webClient,
                             Environment env) {
        this.webClient = webClient;
        this.env = env;
    }

    @Override
    public Mono<ResponseMessageEvent> sendMesssageToAsesor(RequestMessageModel data, String callbackId) {
        log.info("Sending message to THINK SERVICE AGENT {}", callbackId);
        // The token goes under a header whose name comes from tsa.api.header, so both properties
        // must be set together.
        String token = env.getProperty("tsa.api.token");
        String headerName = env.getProperty("tsa.api.header");
        // This mutates the caller's model before the request is even subscribed, so the object
        // keeps the configured callback URL after this method returns.
        data.setCallbackUrl(env.getProperty("tsa.api.callback.url"));
        // Every "{channel}" occurrence becomes the callback id; if tsa.api.url.messages is unset,
        // getProperty returns null and replace throws NullPointerException here, synchronously,
        // before any Mono exists.
        String API_URL = env.getProperty("tsa.api.url.messages").replace("{channel}", callbackId);
        log.info(API_URL);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add(headerName, token);
        log.info("CONNECTING TO TSA {}", data);
        return webClient.post()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .bodyValue(data)
                .retrieve()
                .bodyToMono(ResponseMessageEvent.class)
                .flatMap(response -> {
                    log.info("response webhook {}", response);
                    return Mono.just(response);
                });
    }

    @Override
    public Mono<String> closeConvesation(String identifier) {
        log.info("Closing conversation");
        String accountId = env.getProperty("tsa.api.accountid");
        String token = env.getProperty("tsa.api.token");
        String headerName = env.getProperty("tsa.api.header");
        // Both placeholders are filled in sequence; a null identifier or an unset
        // tsa.api.accountid makes replace throw NullPointerException before the request is built.
        String API_URL = env.getProperty("tsa.api.close.conversation.url")
                .replace("{identifier}", identifier)
                .replace("{accountId}", accountId);
        log.info(API_URL);
        // No content type is set because this PUT sends no body.
        HttpHeaders headers = new HttpHeaders();
        headers.add(headerName, token);
        // If the reply body is empty, bodyToMono completes without a value, flatMap is skipped,
        // and the caller receives an empty Mono.
        return webClient.put()
                .uri(API_URL)
                .headers(httpHeaders -> httpHeaders.addAll(headers))
                .retrieve()
                .bodyToMono(String.class)
                .flatMap(response -> {
                    log.info("response webhook close event {}", response);
                    return Mono.just(response);
                });
    }
}
