/*
 * Serves the REST endpoints for scheduled and recurring campaigns under /api: creating a schedule,
 * stats, grouped and recurring listings, detail, editing, status changes, series history and the
 * editable instance of a series. Each handler turns path, query or body input into arguments for
 * ScheduledCampaignService and wraps the result in ResponseEntity.ok. Date query parameters are
 * parsed here, and a missing one is replaced with a fixed open bound. Only the stats endpoint
 * turns a failure into an HTTP status (400); the other endpoints let errors propagate.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.data.AutomationCampaign.ACUpdate.ACUpdateScheduledCampaignRequest;
import com.lanvedor.campaign.data.ScheduledCampaignRequest;
import com.lanvedor.campaign.documents.ScheduledCampaignModel;
import com.lanvedor.campaign.dto.scheduled.PagedScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignStatsDTO;
import com.lanvedor.campaign.service.ScheduledCampaignService;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api")
@AllArgsConstructor
public class ScheduledCampaignController {
    private static final Logger log = LoggerFactory.getLogger(ScheduledCampaignController.class);
    private final ScheduledCampaignService scheduledCampaignService;
    /**
     * Lowest bound used when startDate is omitted: midnight of year 1.
     */
    private static final LocalDateTime OPEN_START = LocalDateTime.of(1, 1, 1, 0, 0);
    /**
     * Highest bound used when endDate is omitted: the last second of year 9999.
     */
    private static final LocalDateTime OPEN_END = LocalDateTime.of(9999, 12, 31, 23, 59, 59);

    @PostMapping("/send-template-batch-scheduled")
    public Mono<ResponseEntity<ScheduledCampaignResponseDTO>> sendTemplateBatchScheduled(@RequestBody ScheduledCampaignRequest request) {
        log.info("Crear programador: {}", request);
        log.info("Recibida solicitud para programar lote de plantillas para: {}", request.getScheduledAt());
        return scheduledCampaignService.scheduleCampaign(request)
                .map(ResponseEntity::ok);
    }

    @GetMapping("/scheduled-campaigns/{id}/stats")
    public Mono<ResponseEntity<ScheduledCampaignStatsDTO>> getCampaignStats(@PathVariable String id) {
        // Any error from the service, including one for an unknown id, is logged with the id and
        // answered with 400 and an empty body.
        return scheduledCampaignService.getCampaignStats(id)
                .map(ResponseEntity::ok)
                .onErrorResume(e -> {
                    log.error("Error obteniendo estadísticas de campaña {}", id, e);
                    return Mono.just(ResponseEntity.badRequest().build());
                });
    }

    @GetMapping("/scheduled-campaigns/grouped")
    public Mono<ResponseEntity<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>>> getGroupedCampaigns(
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            @RequestParam(required = false) String seriesName,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size) {
        // A missing date means an open range from year 1 to year 9999 (LocalDateTime.MIN/MAX do not
        // fit the Date a Mongo query needs); a value that is not ISO local date-time makes parse
        // throw before the service is called.
        LocalDateTime start = startDate != null ? LocalDateTime.parse(startDate) : OPEN_START;
        LocalDateTime end = endDate != null ? LocalDateTime.parse(endDate) : OPEN_END;

        // Page numbering starts at 0 with 10 items by default. seriesName may be null, and it is
        // passed through for the service to decide how to filter.
        return scheduledCampaignService.getGroupedCampaigns(start, end, seriesName, page, size)
                .map(ResponseEntity::ok);
    }

    @GetMapping("/scheduled-campaigns/{id}/detail")
    public Mono<ResponseEntity<Map<String, Object>>> getCampaignDetail(
            @PathVariable String id,
            @RequestParam(required = false) String conversationId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size) {

        // conversationId is optional and passed as null when absent. The service returns a loosely
        // typed map, serialized as is.
        return scheduledCampaignService.getCampaignDetail(id, conversationId, page, size)
                .map(ResponseEntity::ok);
    }

    @GetMapping("/scheduled-campaigns/recurring-stats")
    public Flux<ScheduledCampaignResponseDTO> getRecurringCampaignsStats(
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate) {

        // Uses the same open-range defaults and ISO parsing as getGroupedCampaigns.
        LocalDateTime start = startDate != null ? LocalDateTime.parse(startDate) : OPEN_START;
        LocalDateTime end = endDate != null ? LocalDateTime.parse(endDate) : OPEN_END;

        // Returns a Flux, so results are streamed as a JSON array rather than wrapped in a
        // ResponseEntity. Errors also pass through unmapped.
        return scheduledCampaignService.getRecurringCampaignsStats(start, end);
    }

    @PutMapping("/scheduled-campaigns/{id}")
    public Mono<ResponseEntity<ScheduledCampaignModel>> updateCampaign(
            @PathVariable String id,
            @RequestBody ACUpdateScheduledCampaignRequest request) {

        // The path id selects the campaign and the body carries the new values. The service
        // returns the stored model after the update.
        return scheduledCampaignService.updateScheduledCampaign(id, request)
                .map(ResponseEntity::ok);
    }

    @PatchMapping("/scheduled-campaigns/{id}/status")
    public Mono<ResponseEntity<Map<String, String>>> updateStatus(
            @PathVariable String id,
            @RequestParam String status) {

        // status is a required query parameter taken as free text; the service decides which
        // values it accepts.
        return scheduledCampaignService.updateStatus(id, status)
                .map(campaign -> {
                    // Map.of rejects null values, so the updated campaign must have a non-null id,
                    // seriesId and status. Otherwise this step throws NullPointerException and the
                    // Mono fails.
                    Map<String, String> response = Map.of(
                            "id", campaign.getId(),
                            "seriesId", campaign.getSeriesId(),
                            "status", campaign.getStatus()
                    );
                    return ResponseEntity.ok(response);
                });
    }

    /**
     * Retrieves the history of a campaign series.
     *
     * @param seriesId The ID of the campaign series
     * @param page Page number (default: 0)
     * @param size Page size (default: 10)
     * @return Paginated list of campaigns in the series
     */
    @GetMapping("/scheduled-campaigns/series/{seriesId}/history")
    public Mono<ResponseEntity<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>>> getSeriesHistory(
            @PathVariable String seriesId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size) {

        // Pages through every campaign recorded under the series id, with the same 0-based page
        // and size defaults as the grouped listing.
        return scheduledCampaignService.getSeriesHistory(seriesId, page, size)
                .map(ResponseEntity::ok);
    }

    @GetMapping("/scheduled-campaigns/series/{seriesId}/editable")
    public Mono<ResponseEntity<ScheduledCampaignModel>> getEditableCampaign(
            @PathVariable String seriesId) {

        // Returns the single campaign of the series that the service treats as editable, typically
        // the one that later updates would act on.
        return scheduledCampaignService.getEditableCampaignBySeriesId(seriesId)
                .map(ResponseEntity::ok);
    }
}
