/*
 * Provides department reads, creation, partial updates and status-based deletion as reactive calls
 * on the department repository. Each read also loads the department's business phones, attaches
 * the list with its count, and turns a missing department into NOT_FOUND; create and update return
 * the saved entity, not the enriched DTO.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.entity.Department;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.DepartmentRepository;
import com.lanvedor.campaign.service.services.DepartmentService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Implementación reactiva de {@link DepartmentService}.
 * Todos los métodos devuelven {@code Mono}/{@code Flux}.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class DepartmentServiceImpl implements DepartmentService {

    private final DepartmentRepository departmentRepository;
    /**
     * Used only by toDto, to load the phones of each department that is returned.
     */
    private final BusinessPhoneRepository businessPhoneRepository;

    @Override
    public Flux<DepartmentDto> findAll() {
        // Each department triggers its own phone query, and flatMap may emit the results in a
        // different order from the repository's.
        return departmentRepository.findAllActive()
                .flatMap(this::toDto);
    }

    @Override
    public Mono<DepartmentDto> findById(Long id) {
        return departmentRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Departamento no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(this::toDto);
    }

    @Override
    public Mono<Department> create(Department department) {
        // Any createdAt, updatedAt or status the caller set is overwritten: both timestamps get
        // the current time and status is always ACTIVE.
        department.setCreatedAt(LocalDateTime.now());
        department.setUpdatedAt(LocalDateTime.now());
        department.setStatus("ACTIVE");
        log.info("✅ [DEPARTMENT] Creando departamento: {}", department.getName());
        return departmentRepository.save(department);
    }

    @Override
    public Mono<Department> update(Long id, Department department) {
        return departmentRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Departamento no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    // Only non-null fields replace stored values, so a name or description cannot
                    // be cleared to null here. Other fields of the argument, status included, are
                    // ignored.
                    if (department.getName() != null) {
                        existing.setName(department.getName());
                    }
                    if (department.getDescription() != null) {
                        existing.setDescription(department.getDescription());
                    }
                    existing.setUpdatedAt(LocalDateTime.now());
                    return departmentRepository.save(existing);
                });
    }

    /**
     * Eliminación lógica: cambia el status a {@code "DELETED"}.
     * Los teléfonos de negocio asociados no se modifican.
     */
    @Override
    public Mono<Void> delete(Long id) {
        // Missing or non-active departments give NOT_FOUND; otherwise status becomes DELETED,
        // updatedAt is refreshed, and the result is reduced to completion.
        return departmentRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException(
                        "Departamento no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    existing.setStatus("DELETED");
                    existing.setUpdatedAt(LocalDateTime.now());
                    return departmentRepository.save(existing);
                })
                .then();
    }

    /**
     * Convierte una entidad {@link Department} a su DTO de respuesta,
     * enriqueciéndolo con los teléfonos de negocio del departamento.
     */
    private Mono<DepartmentDto> toDto(Department department) {
        // Loads the full phone list for the department; phoneCount is that list's size, so a
        // department without phones gets 0 and an empty list.
        return businessPhoneRepository.findByDepartmentId(department.getId())
                .collectList()
                .map(phones -> DepartmentDto.builder()
                        .id(department.getId())
                        .name(department.getName())
                        .description(department.getDescription())
                        .status(department.getStatus())
                        .createdAt(department.getCreatedAt())
                        .phoneCount(phones.size())
                        .phones(phones)
                        .build());
    }
}
