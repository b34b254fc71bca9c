/*
 * Manages departments through reactive repositories: a paged list of active departments with a
 * phone count for each, lookup by id, create with a case-insensitive name check, partial update,
 * and soft delete that sets status to DELETED. Every call that returns a single DepartmentDto ends
 * in toDto, which loads that department's business phones. Each successful write records an audit
 * entry under the actor SYSTEM before the DTO is built. Errors are CustomException values carrying
 * an HTTP status (400, 404 or 409), emitted inside the returned Mono, except for the null-id check
 * in delete, which throws directly.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.Department;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.BusinessPhoneMapper;
import com.lanvedor.campaign.mapper.DepartmentMapper;
import com.lanvedor.campaign.repository.BusinessPhoneRepository;
import com.lanvedor.campaign.repository.DepartmentRepository;
import com.lanvedor.campaign.service.services.AuditService;
import com.lanvedor.campaign.service.services.DepartmentService;

import java.time.LocalDateTime;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación de DepartmentService.
 *
 * findAll():
 *   - Lista paginada de departamentos activos con el total de teléfonos de cada uno.
 *
 * findById():
 *   - findByIdActive() → 404 si no se encuentra.
 *   - El detalle incluye la lista de teléfonos asociados.
 *
 * create():
 *   - 409 si ya existe un department con el mismo name (sin distinguir mayúsculas).
 *
 * update():
 *   - Partial update: campos null en el body no modifican el department.
 *   - name en blanco → 400; description de más de 500 chars → 400.
 *   - La unicidad del name solo se verifica si el name cambió.
 *   - PROBLEMA CONOCIDO: no puede "limpiar" el description enviando null.
 *
 * delete():
 *   - Soft delete: status=DELETED. El registro sigue en la BD.
 *   - Idempotente: si ya está DELETED, no retorna error.
 *   - 409 si el department tiene BusinessPhones asociados.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DepartmentServiceImpl implements DepartmentService {

    private final DepartmentRepository departmentRepository;
    /**
     * Serves two roles here: it counts phones per department for the list and for the delete
     * guard, and it loads full phone rows in toDto.
     */
    private final BusinessPhoneRepository businessPhoneRepository;
    private final BusinessPhoneMapper phoneMapper;
    private final DepartmentMapper departmentMapper;
    /**
     * Receives one entry per successful create, update and delete, always with actor SYSTEM and
     * result SUCCESS; failed operations write nothing here.
     */
    private final AuditService auditService;

    @Override
    public Mono<PagedResponse<DepartmentDto>> findAll(Integer page, Integer size) {
        // Page numbers start at 1. A null, zero or negative page falls back to 1, and size falls
        // back to 20 the same way, so the query never gets a limit below 1.
        final int finalPage = (page != null && page >= 1) ? page : 1;
        final int finalSize = (size != null && size >= 1) ? size : 20;
        // The cast to long is applied before the multiplication, so a large page times size cannot
        // overflow int; for example, page 3 with size 20 gives offset 40.
        final long offset = (long) (finalPage - 1) * finalSize;

        log.info("📥 [DEPARTMENT-LIST] Consultando departamentos — page: {}, size: {}", finalPage, finalSize);

        // The total is read first and captured by the inner lambda, because the metadata built
        // below needs it alongside the page content.
        return departmentRepository.countActive()
                .flatMap(totalCount -> {
                    log.info("📊 [DEPARTMENT-LIST] Total activos en BD: {}", totalCount);
                    // flatMapSequential lets the phone counts for each department run concurrently
                    // while still emitting results in the repository's page order, which plain
                    // flatMap would not keep.
                    return departmentRepository.findAllActivePaged(finalSize, offset)
                            .flatMapSequential(d ->
                                    businessPhoneRepository.countByDepartmentId(d.getId())
                                            .map(phoneCount -> departmentMapper.toListDto(d, phoneCount.intValue()))
                            )
                            .collectList()
                            .map(content -> {
                                // Example: totalCount 45, size 20, page 3 gives totalPages
                                // ceil(2.25) = 3, to min(60, 45) = 45, from 41, hasNextPage false
                                // and hasPrevPage true. With totalCount 0, totalPages is 0, from
                                // and to are 0, and hasNextPage is false. Page 5 of 45 gives empty
                                // content with from 81 and to 45.
                                int totalPages = (int) Math.ceil((double) totalCount / finalSize);
                                long to = Math.min(offset + finalSize, totalCount);

                                log.info("✅ [DEPARTMENT-LIST] Retornando {} departamentos (página {}/{})",
                                        content.size(), finalPage, totalPages);

                                PagedResponse.PaginationMetadata metadata = PagedResponse.PaginationMetadata.builder()
                                        .currentPage(finalPage)
                                        .perPage(finalSize)
                                        .totalPages(totalPages)
                                        .totalCount(totalCount)
                                        .from(totalCount == 0 ? 0 : offset + 1)
                                        .to(to)
                                        .hasNextPage(finalPage < totalPages)
                                        .hasPrevPage(finalPage > 1)
                                        .build();

                                return PagedResponse.<DepartmentDto>builder()
                                        .content(content)
                                        .pagination(metadata)
                                        .build();
                            });
                });
    }

    @Override
    public Mono<DepartmentDto> findById(Long id) {
        log.info("📥 [DEPARTMENT-GET] Consultando departamento id: {}", id);
        // Uses findByIdActive rather than findById, so any row that query excludes answers 404
        // here, even though delete can still load it.
        return departmentRepository.findByIdActive(id)
                .switchIfEmpty(Mono.defer(() -> {
                    // Runs inside Mono.defer, so this warning is logged only when the lookup
                    // completes empty, not when the chain is assembled.
                    log.warn("⚠️ [DEPARTMENT-GET] Departamento id: {} no encontrado.", id);
                    return Mono.error(new CustomException("Departamento no encontrado: " + id, HttpStatus.NOT_FOUND));
                }))
                .flatMap(d -> {
                    log.info("✅ [DEPARTMENT-GET] Departamento '{}' (id: {}) encontrado.", d.getName(), id);
                    return toDto(d);
                });
    }

    @Override
    public Mono<DepartmentDto> create(Department department) {
        log.info("📥 [DEPARTMENT-CREATE] Solicitud para crear departamento: '{}'", department.getName());
        // A match becomes an error rather than an empty signal, so the switchIfEmpty branch runs
        // only when no department has this name in any letter case.
        return departmentRepository.findByNameIgnoreCase(department.getName())
                .flatMap(existing -> {
                    log.warn("⚠️ [DEPARTMENT-CREATE] Ya existe un departamento con el nombre '{}' (id: {})",
                            existing.getName(), existing.getId());
                    return Mono.<DepartmentDto>error(new CustomException(
                            "Ya existe un departamento con el nombre '" + department.getName() + "'",
                            HttpStatus.CONFLICT));
                })
                .switchIfEmpty(Mono.defer(() -> {
                    // The timestamps and ACTIVE status are set on the caller's entity before save,
                    // replacing whatever the request carried for those fields.
                    department.setCreatedAt(LocalDateTime.now());
                    department.setUpdatedAt(LocalDateTime.now());
                    department.setStatus("ACTIVE");
                    // The DTO is built only after the audit write completes, so an error from
                    // auditService becomes the result of create even though the row is already
                    // saved.
                    return departmentRepository.save(department)
                            .doOnSuccess(saved -> log.info("✅ [DEPARTMENT-CREATE] Departamento '{}' creado con id: {}", saved.getName(), saved.getId()))
                            .flatMap(saved -> auditService.log("SYSTEM", "CREATE_DEPARTMENT", saved.getId().toString(), "SUCCESS", "Departamento creado: " + saved.getName())
                                    .then(toDto(saved)));
                }));
    }

    @Override
    public Mono<DepartmentDto> update(Long id, Department department) {
        // Validaciones de formato
        if (department.getName() != null && department.getName().isBlank()) {
            // Format checks run before any database access and return an already failed Mono. A
            // null name or description means the field is left as it is, while a blank name is
            // rejected.
            return Mono.error(new CustomException("El nombre del departamento no puede estar vacío", HttpStatus.BAD_REQUEST));
        }
        // A description of exactly 500 characters is accepted; 501 gives 400.
        if (department.getDescription() != null && department.getDescription().length() > 500) {
            return Mono.error(new CustomException("La descripción no puede superar 500 caracteres", HttpStatus.BAD_REQUEST));
        }

        log.info("📥 [DEPARTMENT-UPDATE] Solicitud para actualizar departamento id: {}", id);
        return departmentRepository.findByIdActive(id)
                .switchIfEmpty(Mono.error(new CustomException("Departamento no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    // Verificar unicidad del nuevo name (solo si cambió)
                    String newName = department.getName();
                    // The comparison ignores case, so renaming 'sales' to 'Sales' skips the
                    // duplicate lookup and saves directly, which matches the case-insensitive rule
                    // in create.
                    if (newName != null && !newName.equalsIgnoreCase(existing.getName())) {
                        // The defer delays saveUpdated, which changes existing in place, until the
                        // duplicate lookup is known to be empty.
                        return departmentRepository.findByNameIgnoreCase(newName)
                                .flatMap(duplicate -> {
                                    log.warn("⚠️ [DEPARTMENT-UPDATE] Ya existe un departamento con el nombre '{}' (id: {}).",
                                            duplicate.getName(), duplicate.getId());
                                    return Mono.<DepartmentDto>error(new CustomException(
                                            "Ya existe un departamento con el nombre '" + newName + "'",
                                            HttpStatus.CONFLICT));
                                })
                                .switchIfEmpty(Mono.defer(() -> saveUpdated(existing, department)));
                    }
                    // Reached when no name was sent or when the new name differs only in letter
                    // case.
                    return saveUpdated(existing, department);
                });
    }

    @Override
    public Mono<Void> delete(Long id) {
        log.info("📥 [DEPARTMENT-DELETE] Solicitud para eliminar departamento id: {}", id);
        // requireNonNull throws at call time for a null id, before any Mono is returned. Unlike
        // the other lookups, findById also returns DELETED rows, and that is what lets a repeated
        // delete succeed below.
        return departmentRepository.findById(Objects.requireNonNull(id))
                .switchIfEmpty(Mono.error(new CustomException("Departamento no encontrado: " + id, HttpStatus.NOT_FOUND)))
                .flatMap(existing -> {
                    // Idempotente
                    if ("DELETED".equals(existing.getStatus())) {
                        log.info("ℹ️ [DEPARTMENT-DELETE] Departamento id: {} ya estaba eliminado, operación idempotente.", id);
                        // Empty ends the chain, and the final then() turns it into a successful
                        // Mono<Void> with no save and no audit entry.
                        return Mono.empty();
                    }
                    // Bloquear si tiene teléfonos asignados
                    return businessPhoneRepository.countByDepartmentId(id)
                            .flatMap(phoneCount -> {
                                // Any linked phone blocks the delete with 409, and the status is
                                // left unchanged.
                                if (phoneCount > 0) {
                                    log.warn("⚠️ [DEPARTMENT-DELETE] No se puede eliminar departamento id: {} — tiene {} teléfono(s) activo(s).", id, phoneCount);
                                    return Mono.error(new CustomException(
                                            "No se puede eliminar el departamento porque tiene " + phoneCount +
                                                    " teléfono(s) activo(s) asignado(s)",
                                            HttpStatus.CONFLICT));
                                }
                                existing.setStatus("DELETED");
                                existing.setUpdatedAt(LocalDateTime.now());
                                // thenReturn passes the saved department through the audit step;
                                // the outer then() discards it.
                                return departmentRepository.save(existing)
                                        .doOnSuccess(d -> log.info("✅ [DEPARTMENT-DELETE] Departamento '{}' (id: {}) eliminado.", d.getName(), id))
                                        .flatMap(d -> auditService.log("SYSTEM", "DELETE_DEPARTMENT", id.toString(), "SUCCESS", "Departamento eliminado: " + d.getName()).thenReturn(d));
                            });
                })
                .then();
    }

    // ─── Helpers privados ──────────────────────────────────────────────────

    /**
     * Aplica partial update sobre el department existente y guarda.
     *
     * PROBLEMA CONOCIDO (nullable fields en PATCH):
     *   Si changes.description == null, no sobreescribimos el description existente.
     *   Esto significa que el frontend NO puede limpiar el campo description
     *   enviando null — el campo se ignora en lugar de setearse a null en BD.
     */
    private Mono<DepartmentDto> saveUpdated(Department existing, Department changes) {
        // Changes the loaded entity in place, copying only non-null fields from changes; id,
        // status and createdAt stay as they were loaded.
        if (changes.getName() != null) existing.setName(changes.getName());
        if (changes.getDescription() != null) existing.setDescription(changes.getDescription());
        existing.setUpdatedAt(LocalDateTime.now());

        return departmentRepository.save(existing)
                .doOnSuccess(saved -> log.info("✅ [DEPARTMENT-UPDATE] Departamento '{}' (id: {}) actualizado.", saved.getName(), saved.getId()))
                .flatMap(saved -> auditService.log("SYSTEM", "UPDATE_DEPARTMENT", saved.getId().toString(), "SUCCESS", "Departamento actualizado: " + saved.getName())
                        .then(toDto(saved)));
    }

    private Mono<DepartmentDto> toDto(Department department) {
        // Phones are fetched by department id and each one is mapped to its list form. A
        // department with no phones gets an empty list, not null.
        return businessPhoneRepository.findByDepartmentId(department.getId())
                .map(phoneMapper::toListDto)
                .collectList()
                .map(phones -> departmentMapper.toDto(department, phones));
    }
}
