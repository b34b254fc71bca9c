/*
 * Reads departments from t_department reactively, and treats only rows whose status is 'ACTIVE' as
 * visible; the inherited CRUD methods apply no such filter.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Department;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Repositorio R2DBC para departamentos.
 */
public interface DepartmentRepository extends ReactiveCrudRepository<Department, Long> {

    /**
     * Sorted by name ascending, so callers get a stable alphabetical list.
     */
    @Query("SELECT * FROM t_department WHERE status = 'ACTIVE' ORDER BY name ASC")
    Flux<Department> findAllActive();

    /**
     * Empty when the id exists but its status is not 'ACTIVE'.
     */
    @Query("SELECT * FROM t_department WHERE id = :id AND status = 'ACTIVE'")
    Mono<Department> findByIdActive(Long id);

    /**
     * LOWER on both sides makes the match case-insensitive, so "Ventas" finds "VENTAS".
     */
    @Query("SELECT * FROM t_department WHERE LOWER(name) = LOWER(:name) AND status = 'ACTIVE'")
    Mono<Department> findByNameIgnoreCase(String name);
}
