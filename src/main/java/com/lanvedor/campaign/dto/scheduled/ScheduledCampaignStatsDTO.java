/*
 * Holds five long counters, one named total; unset ones stay zero through Lombok's builder or
 * no-argument constructor.
 */
package com.lanvedor.campaign.dto.scheduled;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduledCampaignStatsDTO {
    private long leido;
    private long entregado;
    private long error;
    private long meta;
    private long total;
}
