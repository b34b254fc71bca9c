package com.lanvedor.campaign.dto.report;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Projeção de carga do scheduler por data.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledProjectionDto {
    /** Data do agendamento previsto (somente dia). */
    private LocalDate projectionDate;
    /**
     * The builder leaves unset counts null, not zero.
     */
    private Long pendingCampaigns;
    /** Mensagens previstas para a data. */
    private Long pendingMessages;
    /**
     * No scale or upper bound is enforced by this type.
     */
    private Double estimatedLoadPercentage;
}
