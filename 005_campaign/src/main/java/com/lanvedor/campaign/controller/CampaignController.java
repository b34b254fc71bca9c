/*
 * Exposes four POST endpoints under campaign-report, and each hands its bound input straight to
 * CampaignService and returns that service's Mono without reshaping it. The validate-numbers
 * endpoint reads a JSON array of conversation IDs. The other three bind form-urlencoded fields
 * into request objects through @ModelAttribute. The export endpoint also passes the reactive
 * ServerHttpResponse to the service and completes with an empty Mono<Void>, so the service decides
 * what is written to the response.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.entity.VwReportCampaignStated;
import com.lanvedor.campaign.service.CampaignService;

import io.swagger.v3.oas.annotations.Parameter;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequiredArgsConstructor
@Slf4j
public class CampaignController {

  /**
   * Single collaborator, injected through the Lombok-generated constructor for this final field.
   */
  private final CampaignService service;


  /**
   * The body must be a JSON array of strings; an empty array is passed on as an empty list.
   */
  @PostMapping("/validate-numbers")
  public Mono<List<ErrorCampaignDetail>> filterNumbersWithError(@RequestBody List<String> conversationIds) {
    log.info("Filtering numbers with errors for conversation IDs: {}", conversationIds);
    return service.filterNumbersWithError(conversationIds);
  }

  /**
   * The form is bound into DateRequests, and hidden = true keeps this parameter out of the
   * generated OpenAPI description.
   */
  @PostMapping(value = "/statuses", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public Mono<List<ReportCampaignStatuses>> getCampaignStatics(@ModelAttribute @Parameter(hidden = true) DateRequests request) {
    return service.obtenerListaEstadisticasPorEstadoCampana(request);
  }

  @PostMapping(value = "/Report-campaigns", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public Mono<PagedResponse<VwReportCampaignStated>> getReportsCampaigns(@ModelAttribute CampaignSearchRequest request) {
    log.info("request_report: {}", request);
    return service.getCampaigReportStated(request);
  }

  /**
   * Returns Mono<Void> because the payload goes out through httpResponse, not through a return
   * value.
   */
  @PostMapping(value = "/export-campaigns", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
  public Mono<Void> exportCampaigns(@ModelAttribute CampaignExportForm form, ServerHttpResponse httpResponse) {
    return service.exportCampaigns(form, httpResponse);
  }
}
