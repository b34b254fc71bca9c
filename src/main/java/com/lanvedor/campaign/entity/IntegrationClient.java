/*
 * Maps t_integration_client: a named external client with its API key, a preferredUsername (a
 * field Agent also has), a description, a status and timestamps.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_integration_client")
public class IntegrationClient {

    @Id
    private Long id;
    private String name;
    private String apiKey;
    private String preferredUsername;
    private String description;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
