/*
 * Reads account-level data from the remote API: the phone numbers registered under a business
 * account and the details of the app behind a token. Both calls go through
 * WebClientUtils.handleWebClientResponse with the metaWebClient bean. Each strips one trailing
 * slash from the base URL and completes empty when the response body is null.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.lanvedor.campaign.client.meta.dto.MetaAppDto;
import com.lanvedor.campaign.client.meta.dto.PhoneDataDto;
import com.lanvedor.campaign.client.meta.service.services.MetaWabaService;
import com.lanvedor.campaign.client.meta.utils.WebClientUtils;
import com.lanvedor.campaign.entity.BusinessPhone;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@Slf4j
public class MetaWabaServiceImpl implements MetaWabaService {

    private final WebClient webClient;
    private final WebClientUtils webClientUtils;

    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    @Value("${whatsapp.meta.api.token}")
    private String apiToken;

    public MetaWabaServiceImpl(@Qualifier("metaWebClient") WebClient webClient, WebClientUtils webClientUtils) {
        this.webClient = webClient;
        this.webClientUtils = webClientUtils;
    }

    @Override
    public Mono<PhoneDataDto> getPhoneNumbers(BusinessPhone phone) {
        // The phone's token wins when non-null; otherwise the configured token is used, and a
        // blank phone token is not replaced.
        String cleanToken = phone.getApiToken() != null ? phone.getApiToken() : apiToken;
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // The fields query limits each number to id, names, status, quality rating and messaging
        // limit tier.
        String url = baseUrl + "/" + phone.getWabaId() + "/phone_numbers?fields=id,verified_name,display_phone_number,status,quality_rating,messaging_limit_tier";

        return webClientUtils.handleWebClientResponse(
                webClient.get()
                        .uri(url)
                        .header("Authorization", "Bearer " + cleanToken),
                PhoneDataDto.class,
                "Get phone numbers from WABA",
                "META",
                url,
                "GET",
                null, null, null
        ).flatMap(response -> {
            PhoneDataDto dto = response.getBody();
            return dto != null ? Mono.just(dto) : Mono.empty();
        });
    }

    @Override
    public Mono<MetaAppDto> getAppDetails(String token, String baseUrl) {
        // Unlike getPhoneNumbers, the caller supplies the token with no fallback, while a null
        // baseUrl falls back to the configured one. A base ending in '/' is trimmed once before
        // '/app' is appended, so the path keeps a single slash.
        String url = baseUrl != null ? baseUrl : metaApiUrl;
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        url += "/app";
        return webClientUtils.handleWebClientResponse(
                webClient.get()
                        .uri(url)
                        .header("Authorization", "Bearer " + token),
                MetaAppDto.class,
                "Get app details from Meta",
                "META",
                url,
                "GET",
                null, null, null
        ).flatMap(response -> {
            MetaAppDto dto = response.getBody();
            return dto != null ? Mono.just(dto) : Mono.empty();
        });
    }
}
