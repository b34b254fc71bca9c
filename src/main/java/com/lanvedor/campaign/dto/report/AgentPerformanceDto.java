/*
 * Builder-enabled aggregate of one agent's campaign results: counts for each delivery stage,
 * average delivery and read rates, and the time of the latest campaign.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of mv_agent_performance and of ReportViewRepository.getAgentPerformanceFiltered; field names
 * follow the query's column aliases.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentPerformanceDto {
    private Long agentId;
    private String agentName;
    private String agentUsername;
    private String agentEmail;
    private Long totalCampaigns;
    private Long totalMessages;
    private Long totalSent;
    private Long totalDelivered;
    private Long totalRead;
    private Long totalResponded;
    private Long totalFailed;
    /**
     * Boxed like the counts, so a null column value stays null rather than becoming zero.
     */
    private Double avgDeliveryRate;
    private Double avgReadRate;
    private LocalDateTime lastCampaignAt;
}
