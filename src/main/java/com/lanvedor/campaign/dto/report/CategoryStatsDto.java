/*
 * Carries one category's counts and rates as plain Lombok-generated data; the rates are stored as
 * given and are never computed from the counts here.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Estatísticas agregadas por categoria de campanha
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CategoryStatsDto {
    private String category;
    /**
     * Boxed counts and rates stay null, not zero, when the no-args constructor or builder leaves
     * them unset.
     */
    private Long totalCampaigns;
    private Long totalSent;
    private Long delivered;
    private Long read;
    private Long responded;
    private Long failed;
    private Double deliveryRate;
    private Double readRate;
    private Double responseRate;
}
