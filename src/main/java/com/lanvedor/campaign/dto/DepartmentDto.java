package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * The list view carries phoneCount only; the detail view also carries the phones.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DepartmentDto {
    private Long id;
    private String name;
    private String description;
    private String status;
    private LocalDateTime createdAt;
    private Integer phoneCount;
    /**
     * Null phones are left out under NON_NULL, but an empty list is still written as [].
     */
    private List<BusinessPhoneListResponse> phones;
}
