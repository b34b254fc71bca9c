/*
 * Exposes read and export endpoints for campaign reports under "campaign-report". Every handler is
 * a POST that logs where noted and hands its bound input straight to CampaignService, returning
 * the service's Mono unchanged. The input differs by endpoint: validate-numbers reads a JSON list,
 * and the other endpoints bind form-url-encoded fields into request objects through
 * @ModelAttribute. Errors from the service are not mapped here and pass through to WebFlux's
 * default handling.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchByConversationRequest;
import com.lanvedor.campaign.data.CampaignSearchMessageRequest;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.service.CampaignService;

import java.util.List;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("campaign-report")
@AllArgsConstructor
public class CampaignController {
    private static final Logger log = LoggerFactory.getLogger(CampaignController.class);
    private final CampaignService service;

    /**
     * Endpoint to filter a list of conversation IDs and return those that have errors.
     *
     * @param conversationIds List of conversation IDs to filter
     * @return Mono containing a list of ErrorCampaignDetail with conversation IDs that have errors
     */
    @PostMapping("/validate-numbers")
    public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(@RequestBody List<String> conversationIds) {
        log.info("Filtering numbers with errors for conversation IDs: {}", conversationIds);
        return service.filterNumbersWithError(conversationIds);
    }

    /**
     * Endpoint to retrieve campaign statistics grouped by status.
     *
     * @return Mono containing a list of ReportCampaignStatuses
     */
    @PostMapping(value = "/statuses", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Mono<List<ReportCampaignStatuses>> getCampaignStatics(@ModelAttribute DateRequests request) {
        return service.obtenerListaEstadisticasPorEstadoCampana(request);
    }

    @PostMapping(value = "/templates", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Mono<PagedResponse<CampaignModelHeader>> getCampaignHeaders(@ModelAttribute CampaignSearchRequest request) {
        return service.getCampaignHeaders(request);
    }

    @PostMapping(value = "/by-messages", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Mono<PagedResponse<CampaignModel>> findByCampaignHeaderId(@ModelAttribute CampaignSearchMessageRequest request) {
        return service.findByCampaignHeaderId(request);
    }

    @PostMapping(value = "/by-conversation", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Mono<PagedResponse<CampaignModelHeader>> getCampaignsByConversation(
            @ModelAttribute CampaignSearchByConversationRequest request) {
        return service.getCampaignsByConversation(request);
    }

    @PostMapping(value = "/export-campaigns", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public Mono<Void> exportCampaigns(@ModelAttribute CampaignExportForm form,
                                      ServerHttpResponse response) {
        return service.exportCampaigns(form, response);
    }
}
