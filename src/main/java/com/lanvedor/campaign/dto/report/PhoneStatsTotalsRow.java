package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Linha agregada de totais.
 * <p>
 * Carrega apenas os contadores (totalCampaigns, totalMessages, sentCount, deliveredCount,
 * readCount, respondedCount, failedCount).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PhoneStatsTotalsRow {
    /**
     * The all-args constructor takes these counters in field order, so reordering fields silently
     * changes positional construction.
     */
    private Long totalCampaigns;
    private Long totalMessages;
    private Long sentCount;
    /**
     * Boxed Long values may be null; unboxing without a check throws.
     */
    private Long deliveredCount;
    private Long readCount;
    private Long respondedCount;
    private Long failedCount;
}
