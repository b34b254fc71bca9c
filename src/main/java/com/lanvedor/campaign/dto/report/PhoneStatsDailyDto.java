/*
 * Holds one day's message counts (sent, delivered, read, responded, failed), all boxed Longs;
 * Lombok generates accessors, both constructors and a builder.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PhoneStatsDailyDto {

    private LocalDate date;
    private Long sent;
    private Long delivered;
    private Long read;
    private Long responded;
    private Long failed;
}
