/*
 * Declares reactive department CRUD: listing is paged by Integer page and size, reads and writes
 * return DepartmentDto, while create and update accept the Department entity itself.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.Department;

import reactor.core.publisher.Mono;

public interface DepartmentService {
    Mono<PagedResponse<DepartmentDto>> findAll(Integer page, Integer size);
    Mono<DepartmentDto> findById(Long id);
    Mono<DepartmentDto> create(Department department);
    Mono<DepartmentDto> update(Long id, Department update);
    Mono<Void> delete(Long id);
}
