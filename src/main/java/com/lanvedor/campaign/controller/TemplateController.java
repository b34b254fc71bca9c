/*
 * Maps one POST endpoint under the same /history-conversation base path as HistoryController. It
 * reads a JSON StatusMessageRequest and returns StatusMessageService's Mono<ResponseEntity<Void>>
 * as is, so the service sets the response status.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.StatusMessageRequest;
import com.lanvedor.campaign.service.StatusMessageService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/history-conversation")
@RequiredArgsConstructor
@Slf4j
public class TemplateController {

  private final StatusMessageService statusMessageService;
  /**
   * Header name bound to the apiKey parameter below. Because the header is declared optional,
   * requests without it still reach the handler with apiKey set to null.
   */
  private static final String API_KEY_HEADER = "X-API-KEY";

  @PostMapping("/update-status-message")
  public Mono<ResponseEntity<Void>> updateStatusMessage(
      @RequestHeader(value = API_KEY_HEADER, required = false) String apiKey,
      @RequestBody StatusMessageRequest request) {
    return statusMessageService.updateStatusMessage(request);
  }
}
