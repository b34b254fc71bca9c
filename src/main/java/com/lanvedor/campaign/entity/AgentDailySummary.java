/*
 * Maps t_agent_daily_summary. Each row holds one agent's send counts for one summaryDate, for a
 * business phone and source. The daily and total limit columns sit in the same row, next to the
 * counts.
 */
package com.lanvedor.campaign.entity;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_agent_daily_summary")
public class AgentDailySummary {

    /**
     * A null id makes a save insert the row and take the id from the database.
     */
    @Id
    private Long id;

    private Long agentId;
    private Long businessPhoneId;
    private String source;
    private LocalDate summaryDate;

    /**
     * Sent counts per send kind; the max fields below hold the matching limits.
     */
    private Integer individualSent;
    private Integer bulkSent;
    private Integer totalSent;
    private Integer instantTotalSent;
    private Integer programmedIndividualSent;
    private Integer programmedBulkSent;
    private Integer programmedTotalSent;

    private Integer maxDailyIndividual;
    private Integer maxDailyBulk;
    private Integer maxDailyInstantTotal;
    private Integer maxDailyProgrammedIndividual;
    private Integer maxDailyProgrammedBulk;
    private Integer maxDailyProgrammedTotal;
    private Integer maxTotalSends;

    private LocalDateTime createdAt;
}
