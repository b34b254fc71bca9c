package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Correlação entre antecedência de agendamento e engajamento do destinatário.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledLeadTimeDto {
    /** Faixa de antecedência do agendamento. */
    private String leadTimeRange;
    /**
     * Campaigns falling in this range; the averages are per range and stay null if unset.
     */
    private Long campaignCount;
    private Double avgReadRate;
    private Double avgResponseRate;
}
