/*
 * Reads and manages the message templates of a business account through the remote API over a
 * shared WebClient. Every method uses the phone's own API token when it has one, and otherwise the
 * configured token. Each builds its URL from the configured base with one trailing slash removed.
 * Listing follows cursor links page by page and merges all pages into one TemplateData. Creation
 * and update send payloads built by MetaMapper, and deletion addresses templates by name. All
 * calls go through WebClientUtils.handleWebClientResponse, and a null response body becomes an
 * empty Mono.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.TemplateData;
import com.lanvedor.campaign.client.meta.dto.TemplateFormDto;
import com.lanvedor.campaign.client.meta.mapper.MetaMapper;
import com.lanvedor.campaign.client.meta.service.services.MetaTemplateService;
import com.lanvedor.campaign.client.meta.utils.WebClientUtils;
import com.lanvedor.campaign.entity.BusinessPhone;

import java.util.ArrayList;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Implementación del servicio de templates de Meta.
 * Maneja la obtención con paginación y la construcción del payload para la API.
 */
@Service
@Slf4j
public class MetaTemplateServiceImpl implements MetaTemplateService {

    private final WebClient webClient;
    private final WebClientUtils webClientUtils;
    private final MetaMapper metaMapper;

    /**
     * Base URL of the API; it may end with a slash, which each method strips before appending
     * paths.
     */
    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    /**
     * Fallback token, used only when the phone's own token is null; a blank phone token is still
     * used as is.
     */
    @Value("${whatsapp.meta.api.token}")
    private String apiToken;

    public MetaTemplateServiceImpl(
            @Qualifier("metaWebClient") WebClient webClient,
            WebClientUtils webClientUtils,
            MetaMapper metaMapper) {
        this.webClient = webClient;
        this.webClientUtils = webClientUtils;
        this.metaMapper = metaMapper;
    }

    /**
     * Obtiene las plantillas de manera reactiva con soporte para paginación "cursor-based".
     * Utiliza el operador 'expand' para recorrer todas las páginas de Meta.
     */
    @Override
    public Mono<TemplateData> getTemplates(BusinessPhone phone) {
        String token = phone.getApiToken() != null ? phone.getApiToken() : apiToken;
        String baseUrl = metaApiUrl;
        // Only one trailing slash is removed: a base ending in '/' loses it, so appending '/' +
        // wabaId leaves a single separator.
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        
        // Configuración inicial de la URL con parámetros de consulta para traer todos los campos necesarios
        String initialUrl = baseUrl + "/" + phone.getWabaId() + "/message_templates?limit=500&fields=id,name,status,category,language,quality_score,components,rejected_reason";
        
        // Usamos expand para realizar peticiones siguiendo el link "next" de la API
        return fetchTemplatePage(initialUrl, token)
                .expand(response -> {
                    // Each page's next link is used unchanged as a full URL carrying its own
                    // cursor. expand feeds every fetched page back into this function, so requests
                    // continue until a page lacks paging or next, or its body is null.
                    if (response.getPaging() != null && response.getPaging().getNext() != null) {
                        return fetchTemplatePage(response.getPaging().getNext(), token);
                    }
                    return Mono.empty();
                })
                .collectList()
                .map(pages -> {
                    // Consolidamos todas las listas de datos en un solo objeto de respuesta
                    TemplateData consolidated = new TemplateData();
                    // Each page yields at most one follow-up, so pages arrive in request order.
                    // Pages with a null data list are skipped. If even the first body is null, the
                    // result is still a TemplateData with an empty, non-null list.
                    consolidated.setData(new ArrayList<>());
                    for (TemplateData page : pages) {
                        if (page.getData() != null) {
                            consolidated.getData().addAll(page.getData());
                        }
                    }
                    return consolidated;
                });
    }

    private Mono<TemplateData> fetchTemplatePage(String url, String token) {
        // The same URL and HTTP method are also handed to handleWebClientResponse beside the
        // request spec; a GET without body passes null for the remaining arguments.
        return webClientUtils.handleWebClientResponse(
                webClient.get()
                        .uri(url)
                        .header("Authorization", "Bearer " + token),
                TemplateData.class,
                "Get templates from whatsapp meta",
                "META",
                url,
                "GET",
                null,
                null,
                null
        ).flatMap(response -> {
            TemplateData data = response.getBody();
            // A null body ends the chain empty, which for getTemplates also stops paging at that
            // page.
            return data != null ? Mono.just(data) : Mono.empty();
        });
    }

    /**
     * Crea una nueva plantilla enviando el JSON formateado a Meta.
     */
    @Override
    public Mono<JsonNode> createTemplate(BusinessPhone phone, TemplateFormDto templateDto) {
        String token = phone.getApiToken() != null ? phone.getApiToken() : apiToken;
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // Templates are created under the phone's WABA id.
        String url = baseUrl + "/" + phone.getWabaId() + "/message_templates";

        // Usamos el mapper para construir el payload
        Map<String, Object> payload = metaMapper.buildTemplatePayload(templateDto);

        // The payload is both sent as the body and passed separately to handleWebClientResponse.
        // justOrEmpty turns a null body into an empty result rather than an error.
        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header("Authorization", "Bearer " + token)
                        .bodyValue(payload),
                JsonNode.class,
                "Create template " + templateDto.getName(),
                "META",
                url,
                "POST",
                payload,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    @Override
    public Mono<JsonNode> updateTemplate(BusinessPhone phone, String metaTemplateId, TemplateFormDto templateDto) {
        String token = phone.getApiToken() != null ? phone.getApiToken() : apiToken;
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // Updates address the template by its own id directly under the base URL, without the WABA
        // id, and are sent as POST.
        String url = baseUrl + "/" + metaTemplateId;

        // Update payloads come from a different mapper method than creation payloads.
        Map<String, Object> payload = metaMapper.buildTemplateUpdatePayload(templateDto);

        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header("Authorization", "Bearer " + token)
                        .bodyValue(payload),
                JsonNode.class,
                "Update template " + metaTemplateId,
                "META",
                url,
                "POST",
                payload,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    @Override
    public Mono<JsonNode> deleteTemplate(BusinessPhone phone, String templateName) {
        String token = phone.getApiToken() != null ? phone.getApiToken() : apiToken;
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        // Deletion targets templates by name on the phone's WABA, with the name appended to the
        // query string exactly as given.
        String url = baseUrl + "/" + phone.getWabaId() + "/message_templates?name=" + templateName;

        return webClientUtils.handleWebClientResponse(
                webClient.delete()
                        .uri(url)
                        .header("Authorization", "Bearer " + token),
                JsonNode.class,
                "Delete template " + templateName,
                "META",
                url,
                "DELETE",
                null,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }
}
