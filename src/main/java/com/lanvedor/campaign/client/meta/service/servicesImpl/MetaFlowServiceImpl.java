/*
 * Wraps the flow endpoints of the Meta Graph API for one business phone: creating a flow,
 * uploading its JSON definition as a multipart asset, listing every flow across pages, reading one
 * flow with its preview, and publishing, deprecating or deleting it. Each public method uses the
 * phone's own token or else the configured default, removes one trailing slash from the configured
 * base URL, and appends the resource path. Each request then goes through
 * WebClientUtils.handleWebClientResponse with a description, the "META" tag, the URL, the method
 * and the request data. Each reply body is unwrapped, so a missing body completes the Mono empty
 * instead of emitting null. All methods except createFlow and getFlows address a flow by the id
 * Meta assigns, so they need an id obtained from one of those two calls.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.FlowData;
import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
import com.lanvedor.campaign.client.meta.mapper.MetaMapper;
import com.lanvedor.campaign.client.meta.service.services.MetaFlowService;
import com.lanvedor.campaign.client.meta.utils.WebClientUtils;
import com.lanvedor.campaign.entity.BusinessPhone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class MetaFlowServiceImpl implements MetaFlowService {

    private static final Logger log = LoggerFactory.getLogger(MetaFlowServiceImpl.class);

    /**
     * The WebClient injected under the "metaWebClient" qualifier, shared by every request in this
     * class.
     */
    private final WebClient webClient;
    private final WebClientUtils webClientUtils;
    private final MetaMapper metaMapper;

    /**
     * Base URL of the Graph API; one trailing slash is tolerated because every method strips it
     * before appending paths.
     */
    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    /**
     * Fallback token sent whenever the BusinessPhone's own apiToken is null; only null triggers
     * the fallback.
     */
    @Value("${whatsapp.meta.api.token}")
    private String apiToken;

    public MetaFlowServiceImpl(@Qualifier("metaWebClient") WebClient webClient,
                               WebClientUtils webClientUtils,
                               MetaMapper metaMapper) {
        this.webClient = webClient;
        this.webClientUtils = webClientUtils;
        this.metaMapper = metaMapper;
    }

    @Override
    public Mono<JsonNode> createFlow(BusinessPhone businessPhone, FlowFormDto flow) {
        String token = businessPhone.getApiToken() != null ? businessPhone.getApiToken() : apiToken;
        String url = metaApiUrl;
        // Dropping one trailing slash keeps the joined path free of a double slash, e.g. a base of
        // "api/" and WABA id 123 gives "api/123/flows"; only a single slash is removed.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url = url + "/" + businessPhone.getWabaId() + "/flows";

        // MetaMapper turns the form DTO into the map sent as the JSON body, and the same map is
        // handed to the handler as the logged request payload.
        Map<String, Object> payload = metaMapper.buildFlowPayload(flow);

        // The last two arguments, which the message service fills with a campaign id and a
        // recipient, are null here because flow calls have neither.
        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                        .bodyValue(payload),
                JsonNode.class,
                "Create flow " + flow.getName(),
                "META",
                url,
                "POST",
                payload,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    @Override
    public Mono<JsonNode> uploadFlowJson(BusinessPhone businessPhone, String metaFlowId, JsonNode flowJson) {
        String token = businessPhone.getApiToken() != null ? businessPhone.getApiToken() : apiToken;
        String url = metaApiUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // The asset edge is addressed by the flow id from Meta, not by the WABA id used when
        // creating the flow.
        url = url + "/" + metaFlowId + "/assets";

        // The JSON tree is serialised to its compact string and encoded as UTF-8 bytes that become
        // the file part.
        byte[] jsonBytes = flowJson.toString().getBytes(StandardCharsets.UTF_8);
        // ByteArrayResource reports no filename by default; overriding getFilename makes Spring's
        // multipart writer put filename="flow.json" in the part's Content-Disposition, so the part
        // is sent as a file upload.
        ByteArrayResource resource = new ByteArrayResource(jsonBytes) {
            @Override
            public String getFilename() {
                return "flow.json";
            }
        };

        MultipartBodyBuilder bodyBuilder = new MultipartBodyBuilder();
        // The form carries three parts: the asset name, asset_type FLOW_JSON, and the file itself
        // typed as application/json.
        bodyBuilder.part("name", "flow.json");
        bodyBuilder.part("asset_type", "FLOW_JSON");
        bodyBuilder.part("file", resource).contentType(MediaType.APPLICATION_JSON);

        // The logged payload is the original flowJson tree, not the multipart body actually sent.
        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                        .contentType(MediaType.MULTIPART_FORM_DATA)
                        .body(BodyInserters.fromMultipartData(bodyBuilder.build())),
                JsonNode.class,
                "Upload flow.json asset for flow " + metaFlowId,
                "META",
                url,
                "POST",
                flowJson,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    /**
     * Lee Flows desde Meta API con paginación (pagina a pagina siguiendo
     * paging.next) y devuelve UN solo objeto consolidado con TODA la lista.
     *        GET /{wabaId}/flows?limit=500
     *   (si existe paging.next → sigue con esa URL completa)
     */
    @Override
    public Mono<FlowData> getFlows(BusinessPhone business) {
        String token = business.getApiToken() != null ? business.getApiToken() : apiToken;

        String base = metaApiUrl;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // limit=500 asks for large pages, and fields names the attributes read into each FlowData
        // entry; preview is left out here and is fetched only per flow by getFlow.
        String firstUrl = base + "/" + business.getWabaId()
                + "/flows?limit=500"
                + "&fields=id,name,status,categories,validation_errors,json_version,data_api_version";

        // expand feeds each fetched page back into the lambda, so requests continue while a page
        // carries paging.next and stop at the first page without it; the next link is used whole
        // because it already holds the query and cursor.
        return fetchFlowPage(firstUrl, token)
                .expand(page -> {
                    if (page.getPaging() != null && page.getPaging().getNext() != null) {
                        return fetchFlowPage(page.getPaging().getNext(), token);
                    }
                    return Mono.empty();
                })
                .collectList()
                .map(pages -> {
                    // collectList waits for all pages and merges only their data lists in order,
                    // so pages of 500, 500 and 20 flows give one list of 1020 entries; paging is
                    // dropped, pages with null data are skipped, and an empty first reply still
                    // yields an empty list, never null.
                    FlowData consolidated = new FlowData();
                    consolidated.setData(new ArrayList<>());
                    for (FlowData page : pages) {
                        if (page.getData() != null) {
                            consolidated.getData().addAll(page.getData());
                        }
                    }
                    return consolidated;
                });
    }

    /**
     * Fetches one page by its full URL; a null body completes empty, which also ends the expand
     * chain in getFlows.
     */
    private Mono<FlowData> fetchFlowPage(String pageUrl, String token) {
        return webClientUtils.handleWebClientResponse(
                webClient.get()
                        .uri(pageUrl)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token),
                FlowData.class,
                "Get flows from whatsapp meta",
                "META",
                pageUrl,
                "GET",
                null,
                null,
                null
        ).flatMap(response -> {
            FlowData body = response.getBody();
            return body != null ? Mono.just(body) : Mono.empty();
        });
    }

    /**
     * Obtiene el detalle de un Flow desde Meta, a demanda, incluyendo el
     * campo "preview".
     */
    @Override
    public Mono<JsonNode> getFlow(BusinessPhone business, String metaFlowId) {
        String token = business.getApiToken() != null ? business.getApiToken() : apiToken;

        String url = metaApiUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // This request adds the preview field that the list request omits, so this per-flow call
        // is the only one that returns it.
        url = url + "/" + metaFlowId
                + "?fields=id,name,status,categories,validation_errors,json_version,data_api_version,preview";

        return webClientUtils.handleWebClientResponse(
                webClient.get()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token),
                JsonNode.class,
                "Get flow detail " + metaFlowId,
                "META",
                url,
                "GET",
                null,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    /**
     * Publica un flow (POST /{meta_flow_id}/publish).
     */
    @Override
    public Mono<JsonNode> publishFlow(BusinessPhone business, String metaFlowId) {
        String token = business.getApiToken() != null ? business.getApiToken() : apiToken;
        String url = metaApiUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Publishing is a bodyless POST to the flow's publish edge, and the reply is returned as
        // raw JSON.
        url = url + "/" + metaFlowId + "/publish";

        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token),
                JsonNode.class,
                "Publish flow " + metaFlowId,
                "META",
                url,
                "POST",
                null,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    /**
     * Deprecia un flow (POST /{meta_flow_id}/deprecate).
     */
    @Override
    public Mono<JsonNode> deprecateFlow(BusinessPhone business, String metaFlowId) {
        String token = business.getApiToken() != null ? business.getApiToken() : apiToken;
        String url = metaApiUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Same bodyless POST shape as publishFlow, aimed at the deprecate edge.
        url = url + "/" + metaFlowId + "/deprecate";

        return webClientUtils.handleWebClientResponse(
                webClient.post()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token),
                JsonNode.class,
                "Deprecate flow " + metaFlowId,
                "META",
                url,
                "POST",
                null,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }

    /**
     * Elimina un flow (DELETE /{meta_flow_id}).
     */
    @Override
    public Mono<JsonNode> deleteFlow(BusinessPhone business, String metaFlowId) {
        String token = business.getApiToken() != null ? business.getApiToken() : apiToken;
        String url = metaApiUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        // Deletion targets the flow node itself, with no extra path segment.
        url = url + "/" + metaFlowId;

        return webClientUtils.handleWebClientResponse(
                webClient.delete()
                        .uri(url)
                        .header(HttpHeaders.AUTHORIZATION, "Bearer " + token),
                JsonNode.class,
                "Delete flow " + metaFlowId,
                "META",
                url,
                "DELETE",
                null,
                null,
                null
        ).flatMap(response -> Mono.justOrEmpty(response.getBody()));
    }
}
