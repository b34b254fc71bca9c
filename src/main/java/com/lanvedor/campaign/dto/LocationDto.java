package com.lanvedor.campaign.dto;

import lombok.Data;

/**
 * DTO para datos de ubicación (lat/lon)
 */
@Data
public class LocationDto {
    /**
     * Coordinates are kept as strings; no numeric format or range is enforced.
     */
    private String headerLocationLat;
    private String headerLocationLon;
    private String headerLocationName;
    private String headerLocationAddress;
}
