package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.config.ApiResponse;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.DateConversation;
import com.lanvedor.campaign.dto.image.ImagenModelDTO;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.service.CampaignService;
import com.lanvedor.campaign.service.TemplateService;

import jakarta.validation.Valid;

import java.time.LocalDate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Controller for WhatsApp Campaigns.
 */
@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
@Slf4j
public class WhatsappController {

  private final TemplateService templateService;
  private final CampaignService campaignService;

  /***
   * Endpoint to get the campaigns within a date range.
   *
   * @param body DateRequests
   * @return ResponseEntity<?>
   */

  @PostMapping("/campaigns-count")
  public Mono<ResponseEntity<?>> getAllCampaigns(@RequestBody DateRequests body) {
    // Either date can be null if it is missing from the body. Nothing here checks for that before
    // the service call.
    LocalDate initDate = body.getStartDate();
    LocalDate endDate = body.getEndDate();

    // A non-empty result is wrapped in ApiResponse.ok with 200. If the service completes empty,
    // flatMap never runs and the handler completes empty too.
    return campaignService.obtenerListaDeCompanasPorFecha(initDate, endDate)
        .flatMap(campaigns -> Mono.just(ResponseEntity.ok(ApiResponse.ok(campaigns))));
  }


  /***
   * Endpoint to get the templates.
   *
   * @return ResponseEntity<?>
   * @throws Exception
   */

  @GetMapping("/templates")
  @PreAuthorize("hasRole('CAMPANAS_META')")
  public Mono<ResponseEntity<?>> getTemplates() throws Exception {
    return templateService.getTemplates()
        .flatMap(templates -> Mono.just(ResponseEntity.ok(ApiResponse.ok(templates))));
  }


  /**
   * Endpoint to get a template by ID.
   *
   * @param id Template ID.
   * @return ResponseEntity with the template.
   */

  @GetMapping("/templates/{id}")
  @PreAuthorize("hasRole('CAMPANAS_META')")
  public Mono<ResponseEntity<?>> getTemplateById(@PathVariable(value = "id", required = true) String id) {
    // The path requires the id, and the service decides what an unknown id returns.
    return templateService.getTemplateById(id)
        .flatMap(template -> Mono.just(ResponseEntity.ok(ApiResponse.ok(template))));
  }


  /**
   * Endpoint to get a conversation summary.
   *
   * @param dateConversation Conversation summary request.
   * @return ResponseEntity with the conversation summary.
   */

  @PostMapping(value = "/analytics-conversation", produces = MediaType.APPLICATION_JSON_VALUE)
  public Mono<ResponseEntity<?>> getConversationSummary(@RequestBody DateConversation dateConversation) {
    // Only fechaInicio and fechaFin are read from the request and passed on.
    return templateService
        .getConversationSummary(dateConversation.getFechaInicio(), dateConversation.getFechaFin())
        .flatMap(response -> Mono.just(ResponseEntity.ok(ApiResponse.ok(response))));
  }


  /**
   * Endpoint to save an image URL.
   *
   * @param body ImagenModelDTO.
   * @return ResponseEntity with the save result.
   */

  @PostMapping("/imagen-url")
  @PreAuthorize("hasRole('ADMIN_CAMPANAS')")
  public Mono<ResponseEntity<?>> guardarImagen(@RequestBody ImagenModelDTO body) {
    // Saving an image URL requires ADMIN_CAMPANAS, while reading one back below needs only
    // CAMPANAS_META.
    return templateService.guardarUrlImagen(body.getIdImagen(), body.getUrlImagen())
        .flatMap(response -> Mono.just(ResponseEntity.ok(ApiResponse.ok(response))));
  }


  /**
   * Endpoint to obtain an image URL.
   *
   * @param id Image ID.
   * @return ResponseEntity with the image URL.
   */

  @GetMapping("/imagen-url/{id}")
  @PreAuthorize("hasRole('CAMPANAS_META')")
  public Mono<ResponseEntity<?>> obtenerImagen(@PathVariable String id) {
    return templateService.obtenerIdImagen(id)
        .flatMap(imageUrl -> Mono.just(ResponseEntity.ok(ApiResponse.ok(imageUrl))));
  }


  /**
   * Endpoint to send a template to the message batch process.
   *
   * @param request CampaignDataRequest.
   * @return ResponseEntity with the message response.
   */
  @PostMapping("/send-template-batch")
  @PreAuthorize("hasRole('SUPERADMIN')")
  public Mono<ResponseEntity<?>> sendTemplateBatch(@RequestBody @Valid CampaignDataRequest request) {
    // Because of @Valid, bean validation runs on the body before this method, and a request that
    // fails it never reaches the service.
    log.info("Received request to send template batch");
    // Unlike the other endpoints, this one wraps the result with okMessage rather than ok.
    return templateService.sendTemplateBatch(request)
        .flatMap(messageResponse -> Mono.just(ResponseEntity.ok(ApiResponse.okMessage(messageResponse))));
  }

}
