/*
 * Create request for an integration client: under validation, name and preferredUsername must both
 * be non-blank, each with its own message, while description may be left out.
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
public class CreateIntegrationClientDto {

    @NotBlank(message = "El nombre del cliente es obligatorio")
    private String name;

    @NotBlank(message = "El preferredUsername del cliente es obligatorio")
    private String preferredUsername;

    private String description;
}
