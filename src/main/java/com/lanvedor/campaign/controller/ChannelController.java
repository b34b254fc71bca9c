/*
 * Exposes channel configuration under /api/channels as a reactive REST API. Each handler logs the
 * incoming request, hands the work to ChannelService and returns that service's Mono. The
 * doOnSuccess and doOnError hooks attached to that Mono only write log lines. Writes first turn
 * the validated request body into an entity through ChannelMapper, while reads pass their path and
 * query values straight through. Nothing here catches or changes an error, so any error signal
 * from the service reaches WebFlux unchanged after being logged once.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.CreateChannelRequest;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateChannelRequest;
import com.lanvedor.campaign.mapper.ChannelMapper;
import com.lanvedor.campaign.service.services.ChannelService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/channels")
public class ChannelController {

    private static final Logger log = LoggerFactory.getLogger(ChannelController.class);

    /**
     * Both collaborators are set once by the constructor at the end of the class and are never
     * reassigned.
     */
    private final ChannelService channelService;
    private final ChannelMapper channelMapper;

    /**
     * All three query parameters are optional. With none given, the service receives page 1 and
     * size 10, and businessPhoneId is null unless supplied, so any filtering by phone is decided
     * inside the service.
     */
    @GetMapping
    public Mono<PagedResponse<ChannelDto>> findAll(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size,
            @RequestParam(required = false) Long businessPhoneId) {
        log.info("🚀 [GET /channels] page={}, size={}, businessPhoneId={}", page, size, businessPhoneId);
        // The start log above runs as soon as the handler is invoked. The success and error logs
        // run only when WebFlux subscribes and the returned Mono finishes, and doOnSuccess also
        // fires, with a null value, if the Mono completes empty.
        return channelService.findAll(page, size, businessPhoneId)
            .doOnSuccess(v -> log.info("🏁 [GET /channels] Canales recuperados."))
            .doOnError(e -> log.error("🚨 [GET /channels] Error: {}", e.getMessage()));
    }

    @GetMapping("/{id}")
    public Mono<ChannelDto> findById(@PathVariable Long id) {
        log.info("🚀 [GET /channels/{}] Consultando canal por ID.", id);
        return channelService.findById(id)
            .doOnSuccess(v -> log.info("🏁 [GET /channels/{}] Canal recuperado.", id))
            .doOnError(e -> log.error("🚨 [GET /channels/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * Unlike findAll, page and size carry no defaults here, so a request that omits them passes
     * null for both to the service.
     */
    @GetMapping("/by-phone/{phoneNumber}")
    public Mono<PagedResponse<ChannelDto>> findByBusinessPhone(
            @PathVariable String phoneNumber,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer size) {
        log.info("🚀 [GET /channels/by-phone/{}] Consultando canales.", phoneNumber);
        return channelService.findByBusinessPhone(phoneNumber, page, size)
            .doOnSuccess(v -> log.info("🏁 [GET /channels/by-phone/{}] Canales recuperados.", phoneNumber))
            .doOnError(e -> log.error("🚨 [GET /channels/by-phone/{}] Error: {}", phoneNumber, e.getMessage()));
    }

    @GetMapping("/value/{value}")
    public Mono<ChannelDto> findByValue(@PathVariable String value) {
        log.info("🚀 [GET /channels/value/{}] Consultando canal por valor.", value);
        return channelService.findByValue(value)
            .doOnSuccess(v -> log.info("🏁 [GET /channels/value/{}] Canal recuperado.", value))
            .doOnError(e -> log.error("🚨 [GET /channels/value/{}] Error: {}", value, e.getMessage()));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_CHANNEL_CONFIG")
    public Mono<ChannelDto> create(@Valid @RequestBody CreateChannelRequest request) {
        log.info("🚀 [POST /channels] Creando canal: {}", request.getChannel());
        // toEntity runs eagerly while the handler builds the pipeline, so an exception from the
        // mapper is thrown straight out of the handler rather than passing through the doOnError
        // log below.
        return channelService.create(channelMapper.toEntity(request))
            .doOnSuccess(v -> log.info("🏁 [POST /channels] Canal creado."))
            .doOnError(e -> log.error("🚨 [POST /channels] Error: {}", e.getMessage()));
    }

    @PutMapping("/{id}")
    @AuditOperation("UPDATE_CHANNEL_CONFIG")
    public Mono<ChannelDto> update(@PathVariable Long id, @Valid @RequestBody UpdateChannelRequest request) {
        log.info("🚀 [PUT /channels/{}] Actualizando canal: {}", id, request.getChannel());
        return channelService.update(id, channelMapper.toEntity(request))
            .doOnSuccess(v -> log.info("🏁 [PUT /channels/{}] Canal actualizado.", id))
            .doOnError(e -> log.error("🚨 [PUT /channels/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * The service's Mono<Void> only signals completion, so doOnSuccess receives null and the
     * response is a 204 with no body.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_CHANNEL_CONFIG")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /channels/{}] Eliminando canal.", id);
        return channelService.delete(id)
            .doOnSuccess(v -> log.info("🏁 [DELETE /channels/{}] Canal eliminado.", id))
            .doOnError(e -> log.error("🚨 [DELETE /channels/{}] Error: {}", id, e.getMessage()));
    }

    public ChannelController(final ChannelService channelService, final ChannelMapper channelMapper) {
        this.channelService = channelService;
        this.channelMapper = channelMapper;
    }
}
