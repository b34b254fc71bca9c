/*
 * Exposes create, read, update and delete over channel configurations under /api/channels. Each
 * handler logs its arguments, delegates to the channel service and attaches success and error
 * logging to the returned Mono without altering its result. Lookups go by numeric id, by a value
 * string, or by a phone number in the path. Listing can be narrowed by an optional business phone
 * id. Create, update and delete carry audit labels, and their request bodies are bean-validated
 * before the handlers run.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.CreateChannelRequest;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateChannelRequest;
import com.lanvedor.campaign.service.services.ChannelService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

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
@RequiredArgsConstructor
public class ChannelController {

    private static final Logger log = LoggerFactory.getLogger(ChannelController.class);

    /**
     * Single collaborator, injected through the Lombok-generated constructor; every handler
     * delegates to it.
     */
    private final ChannelService channelService;

    /**
     * page and size default to 1 and 10. businessPhoneId is null when omitted and is passed
     * through as null; the service decides whether null means no filter.
     */
    @GetMapping
    public Mono<PagedResponse<ChannelDto>> findAll(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "10") Integer size,
            @RequestParam(required = false) Long businessPhoneId) {
        log.info("🚀 [GET /channels] page={}, size={}, businessPhoneId={}", page, size, businessPhoneId);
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
     * Unlike findAll, page and size have no defaults here, so an omitted value reaches the service
     * as null rather than 1 or 10. The phone number comes from the path, not from a query
     * parameter.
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

    /**
     * Looks a single channel up by the value string taken from the path.
     */
    @GetMapping("/value/{value}")
    public Mono<ChannelDto> findByValue(@PathVariable String value) {
        log.info("🚀 [GET /channels/value/{}] Consultando canal por valor.", value);
        return channelService.findByValue(value)
                .doOnSuccess(v -> log.info("🏁 [GET /channels/value/{}] Canal recuperado.", value))
                .doOnError(e -> log.error("🚨 [GET /channels/value/{}] Error: {}", value, e.getMessage()));
    }

    /**
     * Answers 201 with the created channel when the service Mono completes. request.getChannel()
     * is read only for the log line.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_CHANNEL_CONFIG")
    public Mono<ChannelDto> create(@Valid @RequestBody CreateChannelRequest request) {
        log.info("🚀 [POST /channels] Creando canal: {}", request.getChannel());
        return channelService.create(request)
                .doOnSuccess(v -> log.info("🏁 [POST /channels] Canal creado."))
                .doOnError(e -> log.error("🚨 [POST /channels] Error: {}", e.getMessage()));
    }

    /**
     * The path id and the validated body go to the service together. The body's channel field is
     * read only for logging.
     */
    @PutMapping("/{id}")
    @AuditOperation("UPDATE_CHANNEL_CONFIG")
    public Mono<ChannelDto> update(@PathVariable Long id, @Valid @RequestBody UpdateChannelRequest request) {
        log.info("🚀 [PUT /channels/{}] Actualizando canal: {}", id, request.getChannel());
        return channelService.update(id, request)
                .doOnSuccess(v -> log.info("🏁 [PUT /channels/{}] Canal actualizado.", id))
                .doOnError(e -> log.error("🚨 [PUT /channels/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * Answers 204 with no body on success; errors are logged and then propagate to the caller.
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
}
