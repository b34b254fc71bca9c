/*
 * Reads departments whose status is ACTIVE, listed by name, paged, counted, or fetched by id or by
 * name.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.entity.Department;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.repository.reactive.ReactiveCrudRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface DepartmentRepository extends ReactiveCrudRepository<Department, Long> {

    @Query("SELECT * FROM t_department WHERE status = 'ACTIVE' ORDER BY name ASC LIMIT :limit OFFSET :offset")
    Flux<Department> findAllActivePaged(int limit, long offset);

    @Query("SELECT COUNT(*) FROM t_department WHERE status = 'ACTIVE'")
    Mono<Long> countActive();

    @Query("SELECT * FROM t_department WHERE status = 'ACTIVE' ORDER BY name ASC")
    Flux<Department> findAllActive();

    @Query("SELECT * FROM t_department WHERE id = :id AND status = 'ACTIVE'")
    Mono<Department> findByIdActive(Long id);

    /**
     * Applying LOWER to both sides makes the name match case-insensitive, so "Ventas" finds a
     * department stored as "ventas".
     */
    @Query("SELECT * FROM t_department WHERE LOWER(name) = LOWER(:name) AND status = 'ACTIVE'")
    Mono<Department> findByNameIgnoreCase(String name);
}
