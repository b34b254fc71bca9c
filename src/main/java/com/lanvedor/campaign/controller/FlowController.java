/*
 * Exposes the flow catalogue under /api/flows, mapping list, detail, create, publish, deprecate,
 * sync and delete requests onto FlowService. Unlike the other controllers it uses no mapper: the
 * validated FlowFormDto goes to the service as is, and the service's results are already
 * FlowResponseDto values. Every call that changes state carries an audit label and, apart from
 * create, answers 204 on completion. Each handler attaches success and error log hooks that leave
 * the service's signal unchanged.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.client.meta.dto.FlowFormDto;
import com.lanvedor.campaign.dto.FlowResponseDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.service.services.FlowService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/flows")
public class FlowController {

    private static final Logger log = LoggerFactory.getLogger(FlowController.class);

    private final FlowService flowService;

    /**
     * businessPhoneId is required for listing. status is optional and reaches the service as null
     * when absent, and page and size default to 1 and 20.
     */
    @GetMapping
    public Mono<PagedResponse<FlowResponseDto>> findAll(
            @RequestParam Long businessPhoneId,
            @RequestParam(required = false) String status,
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "20") Integer size) {
        log.info("🚀 [GET /api/flows] businessPhoneId={}, status={}, page={}, size={}", businessPhoneId, status, page, size);
        return flowService.findAll(businessPhoneId, status, page, size)
            .doOnSuccess(v -> log.info("🏁 [GET /api/flows] Flows recuperados."))
            .doOnError(e -> log.error("🚨 [GET /api/flows] Error: {}", e.getMessage()));
    }

    @GetMapping("/{id}")
    public Mono<FlowResponseDto> findById(@PathVariable Long id) {
        log.info("🚀 [GET /api/flows/{}] Consultando detalle.", id);
        // Detail goes through findByIdResponse, and its result is returned as the FlowResponseDto
        // body without further conversion here.
        return flowService.findByIdResponse(id)
            .doOnSuccess(v -> log.info("🏁 [GET /api/flows/{}] Detalle recuperado.", id))
            .doOnError(e -> log.error("🚨 [GET /api/flows/{}] Error: {}", id, e.getMessage()));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_FLOW")
    public Mono<FlowResponseDto> createFlow(@Valid @RequestBody FlowFormDto dto) {
        log.info("🚀 [POST /api/flows] Creando flow '{}' (businessPhoneId={}).", dto.getName(), dto.getBusinessPhoneId());
        // The body is passed on without conversion, so any mapping to a stored flow happens inside
        // FlowService. A body that fails validation stops the request before this line.
        return flowService.createFlow(dto)
            .doOnSuccess(v -> log.info("🏁 [POST /api/flows] Flow '{}' creado.", dto.getName()))
            .doOnError(e -> log.error("🚨 [POST /api/flows] Error: {}", e.getMessage()));
    }

    /**
     * Publish and deprecate are POST actions on an existing id with no request body. Each returns
     * only a completion signal, which is answered as 204.
     */
    @PostMapping("/{id}/publish")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("PUBLISH_FLOW")
    public Mono<Void> publish(@PathVariable Long id) {
        log.info("🚀 [POST /api/flows/{}/publish] Publicando flow.", id);
        return flowService.publish(id)
            .doOnSuccess(v -> log.info("🏁 [POST /api/flows/{}/publish] Flow publicado.", id))
            .doOnError(e -> log.error("🚨 [POST /api/flows/{}/publish] Error: {}", id, e.getMessage()));
    }

    @PostMapping("/{id}/deprecate")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DEPRECATE_FLOW")
    public Mono<Void> deprecate(@PathVariable Long id) {
        log.info("🚀 [POST /api/flows/{}/deprecate] Depreciando flow.", id);
        return flowService.deprecate(id)
            .doOnSuccess(v -> log.info("🏁 [POST /api/flows/{}/deprecate] Flow depreciado.", id))
            .doOnError(e -> log.error("🚨 [POST /api/flows/{}/deprecate] Error: {}", id, e.getMessage()));
    }

    /**
     * The path value here is a business phone id, not a flow id. The 204 is written only when the
     * service's Mono completes, so the request stays open for as long as the sync takes.
     */
    @PostMapping("/sync/{businessPhoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("SYNC_FLOW_CATALOG")
    public Mono<Void> sync(@PathVariable Long businessPhoneId) {
        log.info("🚀 [POST /api/flows/sync/{}] Sincronización manual solicitada.", businessPhoneId);
        return flowService.syncByBusinessPhone(businessPhoneId)
            .doOnSuccess(v -> log.info("🏁 [POST /api/flows/sync/{}] Sync completado.", businessPhoneId))
            .doOnError(e -> log.error("🚨 [POST /api/flows/sync/{}] Error: {}", businessPhoneId, e.getMessage()));
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_FLOW")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/flows/{}] Eliminando flow.", id);
        return flowService.delete(id)
            .doOnSuccess(v -> log.info("🏁 [DELETE /api/flows/{}] Flow eliminado.", id))
            .doOnError(e -> log.error("🚨 [DELETE /api/flows/{}] Error: {}", id, e.getMessage()));
    }

    public FlowController(final FlowService flowService) {
        this.flowService = flowService;
    }
}
