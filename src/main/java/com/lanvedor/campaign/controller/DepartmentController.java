/*
 * Manages departments under /api/departments. List and lookup calls go straight to
 * DepartmentService, while create and update first convert the validated request into an entity
 * through DepartmentMapper. Every handler returns the service's Mono as is and uses doOnSuccess
 * and doOnError only for logging, so the response is whatever the service emits or fails with.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.CreateDepartmentRequest;
import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.UpdateDepartmentRequest;
import com.lanvedor.campaign.mapper.DepartmentMapper;
import com.lanvedor.campaign.service.services.DepartmentService;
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
@RequestMapping("/api/departments")
public class DepartmentController {

    private static final Logger log = LoggerFactory.getLogger(DepartmentController.class);

    private final DepartmentService departmentService;
    private final DepartmentMapper departmentMapper;

    /**
     * Without parameters the service gets page 1 and size 20, which is twice the default page size
     * of the channel listing.
     */
    @GetMapping
    public Mono<PagedResponse<DepartmentDto>> findAll(
            @RequestParam(defaultValue = "1")  Integer page,
            @RequestParam(defaultValue = "20") Integer size) {
        log.info("🚀 [GET /api/departments] Listando departamentos. page={}, size={}", page, size);
        // Only success is logged here. An error from findAll reaches the caller without any log
        // line from this controller.
        return departmentService.findAll(page, size)
            .doOnSuccess(r -> log.info("🏁 [GET /api/departments] Departamentos listados."));
    }

    @GetMapping("/{id}")
    public Mono<DepartmentDto> findById(@PathVariable Long id) {
        log.info("🚀 [GET /api/departments/{}] Consultando departamento.", id);
        return departmentService.findById(id)
            .doOnSuccess(v -> log.info("🏁 [GET /api/departments/{}] Departamento recuperado.", id))
            .doOnError(e -> log.error("🚨 [GET /api/departments/{}] Error: {}", id, e.getMessage()));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_DEPARTMENT")
    public Mono<DepartmentDto> create(@Valid @RequestBody CreateDepartmentRequest request) {
        log.info("🚀 [POST /api/departments] Creando departamento: {}", request.getName());
        // The mapper is called eagerly while the pipeline is built, so a mapping exception is
        // thrown from the handler instead of being seen by the doOnError below.
        return departmentService.create(departmentMapper.toEntity(request))
            .doOnSuccess(v -> log.info("🏁 [POST /api/departments] Departamento creado."))
            .doOnError(e -> log.error("🚨 [POST /api/departments] Error: {}", e.getMessage()));
    }

    @PutMapping("/{id}")
    @AuditOperation("UPDATE_DEPARTMENT")
    public Mono<DepartmentDto> update(
            @PathVariable Long id,
            @Valid @RequestBody UpdateDepartmentRequest request) {
        log.info("🚀 [PUT /api/departments/{}] Actualizando departamento.", id);
        return departmentService.update(id, departmentMapper.toEntity(request))
            .doOnSuccess(v -> log.info("🏁 [PUT /api/departments/{}] Departamento actualizado.", id))
            .doOnError(e -> log.error("🚨 [PUT /api/departments/{}] Error: {}", id, e.getMessage()));
    }

    /**
     * When the service's Mono<Void> completes, the response is a 204 with no body. doOnSuccess
     * receives null because there is no value.
     */
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_DEPARTMENT")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/departments/{}] Eliminando departamento.", id);
        return departmentService.delete(id)
            .doOnSuccess(v -> log.info("🏁 [DELETE /api/departments/{}] Departamento eliminado.", id))
            .doOnError(e -> log.error("🚨 [DELETE /api/departments/{}] Error: {}", id, e.getMessage()));
    }

    public DepartmentController(final DepartmentService departmentService, final DepartmentMapper departmentMapper) {
        this.departmentService = departmentService;
        this.departmentMapper = departmentMapper;
    }
}
