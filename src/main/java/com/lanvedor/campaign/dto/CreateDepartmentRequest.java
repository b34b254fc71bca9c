/*
 * Create request for a department; a null, empty or whitespace-only name fails validation with the
 * given message, and description is optional.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateDepartmentRequest {

    @NotBlank(message = "El nombre del departamento es obligatorio")
    private String name;

    private String description;
}
