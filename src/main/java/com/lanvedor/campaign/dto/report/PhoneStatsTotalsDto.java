/*
 * Holds aggregate campaign and message counts plus delivery and read rates; the rates are stored
 * only, and nothing here derives them from the counts.
 */
package com.lanvedor.campaign.dto.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PhoneStatsTotalsDto {

    private Long campaigns;
    private Long messages;
    private Long sent;
    private Long delivered;
    private Long read;
    private Long responded;
    private Long failed;
    private Double deliveryRate;
    private Double readRate;
}
