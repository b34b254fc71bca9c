/*
 * Holds one day's campaign and message counts, plus delivery and read rates, as a Lombok data
 * class built by builder or constructor.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO de estadísticas diarias de campañas.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DailyStatsDto {

    private LocalDate statDate;

    /**
     * Counts are boxed Long, so a field left unset, as after the no-args constructor, stays null
     * rather than zero.
     */
    private Long campaignsCreated;

    private Long totalMessages;

    private Long sentCount;

    private Long deliveredCount;

    /**
     * Conteo de mensajes leídos
     */
    private Long readCount;

    private Long respondedCount;

    private Long failedCount;

    private Double deliveryRate;

    /**
     * Tasa de lectura
     */
    private Double readRate;
}
