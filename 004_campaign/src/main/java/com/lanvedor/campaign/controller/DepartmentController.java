/*
 * Exposes department create, read, update and delete as reactive HTTP endpoints, handing every
 * operation to DepartmentService and adding only logging around each returned publisher. The read
 * endpoints return DepartmentDto values, while create and update accept and return the Department
 * entity itself. Create, update and delete carry AuditOperation labels, but the two read endpoints
 * do not. Each handler logs its start when it is invoked, then attaches completion and error
 * logging to the service publisher.
 */
package com.lanvedor.campaign.controller;

import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.entity.Department;
import com.lanvedor.campaign.service.services.DepartmentService;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/api/departments")
@RequiredArgsConstructor
@Slf4j
public class DepartmentController {
    /**
     * Lombok's generated constructor fills in this final field, so the controller has no setter
     * and the field never changes after construction.
     */
    private final DepartmentService departmentService;

    @GetMapping
    public Flux<DepartmentDto> findAll() {
        // This line runs when the handler is invoked, before the service's Flux emits anything.
        log.info("🚀 [GET /api/departments] Listando departamentos.");
        // doOnComplete fires only after the last department has been emitted and never on error;
        // with no doOnError here, a failed listing is not logged by this method.
        return departmentService.findAll()
                .doOnComplete(() -> log.info("🏁 [GET /api/departments] Departamentos listados."));
    }

    @GetMapping("/{id}")
    public Mono<DepartmentDto> findById(@PathVariable Long id) {
        log.info("🚀 [GET /api/departments/{}] Consultando departamento.", id);
        // Reactor's doOnSuccess also runs when the Mono completes empty (v is null), so the
        // "retrieved" log appears even if the service emits no department.
        return departmentService.findById(id)
                .doOnSuccess(v -> log.info("🏁 [GET /api/departments/{}] Departamento recuperado.", id))
                .doOnError(e -> log.error("🚨 [GET /api/departments/{}] Error: {}", id, e.getMessage()));
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @AuditOperation("CREATE_DEPARTMENT")
    public Mono<Department> create(@Valid @RequestBody Department department) {
        log.info("🚀 [POST /api/departments] Creando departamento: {}", department.getName());
        return departmentService.create(department)
                .doOnSuccess(v -> log.info("🏁 [POST /api/departments] Departamento creado."))
                .doOnError(e -> log.error("🚨 [POST /api/departments] Error: {}", e.getMessage()));
    }

    @PutMapping("/{id}")
    @AuditOperation("UPDATE_DEPARTMENT")
    public Mono<Department> update(@PathVariable Long id, @RequestBody Department department) {
        log.info("🚀 [PUT /api/departments/{}] Actualizando departamento.", id);
        return departmentService.update(id, department)
                .doOnSuccess(v -> log.info("🏁 [PUT /api/departments/{}] Departamento actualizado.", id))
                .doOnError(e -> log.error("🚨 [PUT /api/departments/{}] Error: {}", id, e.getMessage()));
    }

    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @AuditOperation("DELETE_DEPARTMENT")
    public Mono<Void> delete(@PathVariable Long id) {
        log.info("🚀 [DELETE /api/departments/{}] Eliminando departamento.", id);
        return departmentService.delete(id)
                .doOnSuccess(v -> log.info("🏁 [DELETE /api/departments/{}] Departamento eliminado.", id))
                .doOnError(e -> log.error("🚨 [DELETE /api/departments/{}] Error: {}", id, e.getMessage()));
    }
}
