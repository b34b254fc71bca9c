/*
 * Serves two read-only lookups of flow submissions and hands both straight to FlowResponseService,
 * returning its Mono wrapped in start, success and error log lines. One lookup is a paged listing
 * for a single flow. The other is an unpaged list for one contact phone within one business phone.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.FlowSubmissionDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.service.services.FlowResponseService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/flow-responses")
@RequiredArgsConstructor
public class FlowResponseController {

    private static final Logger log = LoggerFactory.getLogger(FlowResponseController.class);

    private final FlowResponseService flowResponseService;

    /**
     * page defaults to 1 and size to 20 when omitted. Both are passed to the service unchecked, so
     * what a page of 0 or a negative size does is decided there.
     */
    @GetMapping
    public Mono<PagedResponse<FlowSubmissionDto>> findAllByFlow(
            @RequestParam Long flowId,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "20") Integer size) {
        log.info("🚀 [GET /api/flow-responses] flowId={} page={} size={}", flowId, page, size);
        return flowResponseService.findAllByFlow(flowId, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/flow-responses] Respuestas recuperadas."))
                .doOnError(e -> log.error("🚨 [GET /api/flow-responses] Error: {}", e.getMessage()));
    }

    /**
     * Both parameters are required, so a request missing either fails binding before this method
     * runs. The result is a plain list with no paging metadata.
     */
    @GetMapping("/by-contact")
    public Mono<List<FlowSubmissionDto>> findAllByContact(
            @RequestParam String contactPhone,
            @RequestParam Long businessPhoneId) {
        log.info("🚀 [GET /api/flow-responses/by-contact] contactPhone={} businessPhoneId={}", contactPhone, businessPhoneId);
        return flowResponseService.findAllByContact(contactPhone, businessPhoneId)
                .doOnSuccess(v -> log.info("🏁 [GET /api/flow-responses/by-contact] Respuestas recuperadas."))
                .doOnError(e -> log.error("🚨 [GET /api/flow-responses/by-contact] Error: {}", e.getMessage()));
    }
}
