/*
 * REST endpoints under /api/phones to list, search, read, create, update and delete business
 * phones. Each handler delegates to BusinessPhoneService. Where an entity comes back,
 * BusinessPhoneMapper turns it into a BusinessPhoneResponse; the list endpoints receive paged DTOs
 * straight from the service. Every chain logs a start line, then a success or error line through
 * doOnSuccess and doOnError. These are side effects only and do not change the value or the error
 * sent to the client.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.BusinessPhoneResponse;
import com.lanvedor.campaign.dto.CreateBusinessPhoneRequest;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.mapper.BusinessPhoneMapper;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.utils.audit.AuditOperation;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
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

@Slf4j
@RestController
@RequestMapping("/api/phones")
@RequiredArgsConstructor
public class BusinessPhoneController {

    private final BusinessPhoneService service;
    private final BusinessPhoneMapper mapper;

    /**
     * page and size are optional Integer values that stay null when absent. They reach the service
     * as-is, so any defaulting or bounds checks happen there.
     */
    @GetMapping
    public Mono<PagedResponse<BusinessPhoneListResponse>> getAll(
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer size) {
        log.info("🚀 [GET /api/phones] Consultando lista de teléfonos registrados (Page: {}, Size: {}).", page, size);
        return service.findAll(page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones] Lista de teléfonos recuperada."))
                .doOnError(e -> log.error("🚨 [GET /api/phones] Error al recuperar lista: {}", e.getMessage()));
    }

    /**
     * departmentName is required, so a request without it is rejected before the handler runs.
     * Paging follows the same null rules as getAll.
     */
    @GetMapping("/by-department")
    public Mono<PagedResponse<BusinessPhoneListResponse>> getByDepartment(
            @RequestParam String departmentName,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer size) {
        log.info("🚀 [GET /api/phones/by-department] Consultando teléfonos por departamento: {}.", departmentName);
        return service.findAllByDepartmentName(departmentName, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones/by-department] Teléfonos recuperados para departamento: {}.", departmentName))
                .doOnError(e -> log.error("🚨 [GET /api/phones/by-department] Error: {}", e.getMessage()));
    }

    /**
     * The single path segment can carry either an id or a phone number. findByIdentifier decides
     * how to read it. If the service completes empty, doOnSuccess logs with a null value and no
     * body is mapped.
     */
    @GetMapping("/{idOrPhone}")
    public Mono<BusinessPhoneResponse> getByIdentifier(@PathVariable String idOrPhone) {
        log.info("🚀 [GET /api/phones/{}] Consultando detalle de teléfono.", idOrPhone);
        return service.findByIdentifier(idOrPhone)
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones/{}] Detalle recuperado.", idOrPhone))
                .doOnError(e -> log.error("🚨 [GET /api/phones/{}] Error al recuperar detalle: {}", idOrPhone, e.getMessage()));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("REGISTER_BUSINESS_PHONE")
    public Mono<BusinessPhoneResponse> create(@Valid @RequestBody CreateBusinessPhoneRequest request) {
        log.info("🚀 [POST /api/phones] Solicitud para registrar teléfono: {}", request.getName());
        return service.save(mapper.toEntity(request))
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [POST /api/phones] Teléfono registrado con éxito."))
                .doOnError(e -> log.error("🚨 [POST /api/phones] Error al registrar: {}", e.getMessage()));
    }

    /**
     * Answers 204 No Content. Errors such as a missing id come only from deleteById and are logged
     * here, not translated.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_BUSINESS_PHONE")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/phones/{}] Solicitud de eliminación detectada.", id);
        return service.deleteById(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/phones/{}] Teléfono eliminado con éxito.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/phones/{}] Error al eliminar: {}", id, e.getMessage()));
    }

    /**
     * Unlike create, the request DTO goes straight to service.update rather than through
     * mapper.toEntity, so the service decides how its fields are merged into the stored phone.
     */
    @PutMapping("/{id}")
    @AuditOperation("UPDATE_BUSINESS_PHONE")
    public Mono<BusinessPhoneResponse> update(@PathVariable Long id, @Valid @RequestBody UpdateBusinessPhoneRequest request) {
        log.info("🚀 [PUT /api/phones/{}] Solicitud para actualizar teléfono.", id);
        return service.update(id, request)
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/phones/{}] Teléfono actualizado con éxito.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/phones/{}] Error al actualizar: {}", id, e.getMessage()));
    }
}
