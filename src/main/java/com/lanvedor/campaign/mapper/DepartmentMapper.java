/*
 * Converts between department requests, Department entities and DepartmentDto, and each method
 * returns null for a null input. Create and update build the same entity from name and description
 * only, leaving id, status and timestamps unset. toListDto takes the phone count as given, while
 * toDto counts the phones list and also includes it.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.CreateDepartmentRequest;
import com.lanvedor.campaign.dto.DepartmentDto;
import com.lanvedor.campaign.dto.UpdateDepartmentRequest;
import com.lanvedor.campaign.entity.Department;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DepartmentMapper {

    public Department toEntity(CreateDepartmentRequest request) {
        if (request == null) return null;
        return Department.builder()
                .name(request.getName())
                .description(request.getDescription())
                .build();
    }

    /**
     * Builds a partial Department without id or status; null fields mean "unchanged".
     */
    public Department toEntity(UpdateDepartmentRequest request) {
        if (request == null) return null;
        return Department.builder()
                .name(request.getName())
                .description(request.getDescription())
                .build();
    }

    /**
     * List view: the phone count only, no phones.
     */
    public DepartmentDto toListDto(Department department, int phoneCount) {
        // The count is passed in, so no phone list is needed to fill phoneCount.
        if (department == null) return null;
        return DepartmentDto.builder()
                .id(department.getId())
                .name(department.getName())
                .description(department.getDescription())
                .status(department.getStatus())
                .createdAt(department.getCreatedAt())
                .phoneCount(phoneCount)
                .build();
    }

    /**
     * phoneCount comes from the list size: three phones give 3, and a null list gives 0 with
     * phones left null.
     */
    public DepartmentDto toDto(Department department, List<BusinessPhoneListResponse> phones) {
        if (department == null) return null;
        return DepartmentDto.builder()
                .id(department.getId())
                .name(department.getName())
                .description(department.getDescription())
                .status(department.getStatus())
                .createdAt(department.getCreatedAt())
                .phoneCount(phones != null ? phones.size() : 0)
                .phones(phones)
                .build();
    }
}
