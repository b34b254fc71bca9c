package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.BusinessPhoneResponse;
import com.lanvedor.campaign.dto.CreateBusinessPhoneRequest;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.mapper.PhoneMapper;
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

/**
 * REST controller for BusinessPhone management.
 *
 * <ul>
 *   <li>{@code GET    /api/phones}               — paged list</li>
 *   <li>{@code GET    /api/phones/by-department} — paged list filtered by department name</li>
 *   <li>{@code GET    /api/phones/{idOrPhone}}   — detail by numeric id or phone string</li>
 *   <li>{@code POST   /api/phones}               — register a new phone</li>
 *   <li>{@code PUT    /api/phones/{id}}          — update</li>
 *   <li>{@code DELETE /api/phones/{id}}          — delete</li>
 * </ul>
 *
 * <p>{@link #create} uses the injected {@link PhoneMapper} to convert the
 * incoming request DTO to an entity. {@link #update} passes the request DTO
 * directly to the service layer.
 */
@Slf4j
@RestController
@RequestMapping("/api/phones")
@RequiredArgsConstructor
public class BusinessPhoneController {

    // Constructor-injected via @RequiredArgsConstructor (no @Autowired needed)
    private final BusinessPhoneService service;
    /**
     * Converts create requests to entities and entities to responses; update hands the request DTO
     * straight to the service.
     */
    private final PhoneMapper mapper;

    /**
     * Returns a page of registered phones.
     */
    @GetMapping
    public Mono<PagedResponse<BusinessPhoneListResponse>> getAll(
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer size) {
        // Page and size are optional and passed on as null when absent; defaults are left to the
        // service.
        log.info("🚀 [GET /api/phones] Consultando lista de teléfonos registrados (Page: {}, Size: {}).", page, size);
        return service.findAll(page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones] Lista de teléfonos recuperada."))
                .doOnError(e -> log.error("🚨 [GET /api/phones] Error al recuperar lista: {}", e.getMessage()));
    }

    /**
     * Paged list restricted to phones of one department, matched by department name rather than
     * id.
     */
    @GetMapping("/by-department")
    public Mono<PagedResponse<BusinessPhoneListResponse>> getByDepartment(
            @RequestParam String departmentName,
            @RequestParam(required = false) Integer page,
            @RequestParam(required = false) Integer size) {
        // departmentName is required, so a request without it is rejected before this method runs.
        log.info("🚀 [GET /api/phones/by-department] Consultando teléfonos por departamento: {}.", departmentName);
        return service.findAllByDepartmentName(departmentName, page, size)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones/by-department] Teléfonos recuperados para departamento: {}.", departmentName))
                .doOnError(e -> log.error("🚨 [GET /api/phones/by-department] Error: {}", e.getMessage()));
    }

    /**
     * Returns a single phone by numeric id or by phone-number string.
     *
     * <p>The service layer resolves the identifier type.
     */
    @GetMapping("/{idOrPhone}")
    public Mono<BusinessPhoneResponse> getByIdentifier(@PathVariable String idOrPhone) {
        log.info("🚀 [GET /api/phones/{}] Consultando detalle de teléfono.", idOrPhone);
        // The path value stays a String because it may be either a numeric id or a phone number;
        // the service decides which.
        return service.findByIdentifier(idOrPhone)
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [GET /api/phones/{}] Detalle recuperado.", idOrPhone))
                .doOnError(e -> log.error("🚨 [GET /api/phones/{}] Error al recuperar detalle: {}", idOrPhone, e.getMessage()));
    }

    /**
     * Registers a new BusinessPhone.
     *
     * <p>The {@link PhoneMapper} converts {@link CreateBusinessPhoneRequest} to a new
     * entity, which the service persists.
     */
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("REGISTER_BUSINESS_PHONE")
    public Mono<BusinessPhoneResponse> create(@Valid @RequestBody CreateBusinessPhoneRequest request) {
        log.info("🚀 [POST /api/phones] Solicitud para registrar teléfono: {}", request.getName());
        // Mapping happens before the service call, so the request body is validated by Valid and
        // then converted once.
        return service.save(mapper.toEntity(request))
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [POST /api/phones] Teléfono registrado con éxito."))
                .doOnError(e -> log.error("🚨 [POST /api/phones] Error al registrar: {}", e.getMessage()));
    }

    /**
     * Deletes a BusinessPhone by its numeric id.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_BUSINESS_PHONE")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/phones/{}] Solicitud de eliminación detectada.", id);
        // No existence check here; what happens for an unknown id depends on the service.
        return service.deleteById(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/phones/{}] Teléfono eliminado con éxito.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/phones/{}] Error al eliminar: {}", id, e.getMessage()));
    }

    /**
     * Updates a phone by numeric id; unlike getByIdentifier, a phone-number string is not accepted
     * in the path.
     */
    @PutMapping("/{id}")
    @AuditOperation("UPDATE_BUSINESS_PHONE")
    public Mono<BusinessPhoneResponse> update(
            @PathVariable Long id,
            @Valid @RequestBody UpdateBusinessPhoneRequest request) {
        log.info("🚀 [PUT /api/phones/{}] Solicitud para actualizar teléfono.", id);

        // The service receives the raw request DTO, so field merging into the stored entity
        // happens there, not in the mapper.
        return service.update(id, request)
                .map(mapper::toResponse)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/phones/{}] Teléfono actualizado con éxito.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/phones/{}] Error al actualizar: {}", id, e.getMessage()));
    }
}
