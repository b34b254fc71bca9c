/*
 * Serves paged conversation history through two POST endpoints that read raw form data from the
 * exchange, not from a bound object. Each fills page, size and sort defaults when a field is
 * absent, calls HistoryService, and wraps the PagedResponse in 200 OK. An empty service result
 * becomes 204 No Content with no body.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.entity.VwReportHistoryMessage;
import com.lanvedor.campaign.service.HistoryService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/history-conversation")
@RequiredArgsConstructor
@Slf4j
public class HistoryController {

  private final HistoryService historyService;

  @PostMapping("/conversation")
  public Mono<ResponseEntity<PagedResponse<Client>>> getHistoryConversations(ServerWebExchange exchange) {
    // getFormData parses the form-urlencoded body, and the handler body runs inside flatMap once
    // that parse completes.
    return exchange.getFormData().flatMap(formData -> {
      // If filterValue is absent it stays null and is passed to the service as null.
      String filterParam = formData.getFirst("filterValue");
      String pageParam = formData.getFirst("page");
      String sizeParam = formData.getFirst("size");
      String sortDirectionParam = formData.getFirst("sortDirection");

      // Missing fields default to page 0 and size 10. A non-numeric value makes Integer.parseInt
      // throw NumberFormatException, which ends the returned Mono with an error.
      int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
      int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
      // Any supplied sortDirection is passed through unchanged; only an absent one becomes "desc".
      String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";

      // The service's Mono decides the status: a PagedResponse maps to 200, and no value maps to
      // 204.
      return historyService.getHistoryConversations(page, size, sortDirection, filterParam)
              .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
              .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
    });
  }


  @PostMapping("/conversation-item")
  public Mono<ResponseEntity<PagedResponse<VwReportHistoryMessage>>> getHistoryConversationItems(ServerWebExchange exchange) {
    return exchange.getFormData().flatMap(formData -> {
      String pageParam = formData.getFirst("page");
      String sizeParam = formData.getFirst("size");
      String sortDirectionParam = formData.getFirst("sortDirection");
      String idPlatformParam = formData.getFirst("idPlatform");

      int page = pageParam != null ? Integer.parseInt(pageParam) : 0;
      int size = sizeParam != null ? Integer.parseInt(sizeParam) : 10;
      String sortDirection = sortDirectionParam != null ? sortDirectionParam : "desc";
      // Unlike filterValue above, a missing idPlatform is replaced with an empty string rather
      // than left null.
      String idPlatform = idPlatformParam != null ? idPlatformParam : "";

      return historyService.getCampaigReportHistoryMessage(page, size, sortDirection, idPlatform)
              .map(pagedResponse -> new ResponseEntity<>(pagedResponse, HttpStatus.OK))
              .defaultIfEmpty(new ResponseEntity<>(HttpStatus.NO_CONTENT));
    });
  }
}
