package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Saúde operacional do próprio scheduler: quantas ações são canceladas ou
 * modificadas, e com que lag de processamento.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduledOperationalHealthDto {
    /** Lag médio de processamento, em segundos. */
    private Double avgProcessingLagSeconds;
    /**
     * Counters are boxed, so an unset total stays null rather than zero.
     */
    private Long totalScheduled;
    private Long totalCancelled;
    private Long totalModified;
    /**
     * No range or scale is enforced here; the producer decides whether rates are fractions or
     * percentages.
     */
    private Double cancellationRate;
    private Double modificationRate;
    private Double healthScore;
}
