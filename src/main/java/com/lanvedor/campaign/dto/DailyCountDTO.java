package com.lanvedor.campaign.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Messages per day; date is an ISO yyyy-MM-dd string.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DailyCountDTO {
    private String date;
    /**
     * Primitive long, so an unset total reads as zero, never null.
     */
    private long total;
}
