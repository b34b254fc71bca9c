/*
 * Builder-enabled aggregate for one catalog template: its metadata, message counts for each
 * delivery stage, average delivery, read and response rates, and when it was last used.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of mv_template_performance and of ReportViewRepository.getTemplatePerformanceFiltered; field
 * names follow the query's column aliases.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplatePerformanceDto {
    private Long templateCatalogId;
    private String templateName;
    private String templateCategory;
    private String templateLanguage;
    private String templateStatus;
    private Long totalCampaigns;
    private Long totalMessages;
    private Long totalSent;
    private Long totalDelivered;
    private Long totalRead;
    private Long totalResponded;
    private Long totalFailed;
    private Double avgDeliveryRate;
    private Double avgReadRate;
    /**
     * Unlike AgentPerformanceDto, this row also carries an average response rate.
     */
    private Double avgResponseRate;
    private LocalDateTime lastUsedAt;
}
