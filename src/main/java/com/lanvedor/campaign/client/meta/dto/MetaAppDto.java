/*
 * Holds only the app id from the GET /app reply; ignoreUnknown makes Jackson drop every other key.
 */
package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response of GET /app.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaAppDto {
    private String id;
}
