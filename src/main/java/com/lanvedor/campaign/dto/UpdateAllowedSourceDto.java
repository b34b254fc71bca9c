package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Null fields leave the stored value unchanged.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateAllowedSourceDto {
    private String description;
    /**
     * There is no name field, so the name cannot be changed through this DTO.
     */
    private String status;
}
