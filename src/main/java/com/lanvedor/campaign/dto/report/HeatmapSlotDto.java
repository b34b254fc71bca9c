/*
 * Lombok-generated data holder for one heatmap cell, pairing sent, read and responded counts with
 * their rates for a weekday-hour slot.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Single cell in the day-of-week × hour-of-day heatmap.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class HeatmapSlotDto {
    private int dayOfWeek;
    private int hourOfDay;

    private long sent;
    private long readCount;
    private long respondedCount;

    /**
     * Rates are stored as given; nothing here computes them from the counts.
     */
    private double readRate;
    private double responseRate;
}
