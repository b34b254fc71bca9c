/*
 * Holds one channel's message total and campaign count for one summary date, with Lombok-generated
 * accessors, builder and constructors.
 */
package com.lanvedor.campaign.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentChannelBreakdownDto {
    private Long channelId;
    private String channelName;
    private LocalDate summaryDate;
    private Long totalMessages;
    private Long campaignCount;
}
