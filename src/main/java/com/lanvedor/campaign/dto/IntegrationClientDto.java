/*
 * Builder-enabled view of an integration client, apiKey included, with status as a plain string
 * and creation and update times.
 */
package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IntegrationClientDto {
    private Long id;
    private String name;
    private String apiKey;
    private String preferredUsername;
    private String description;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
