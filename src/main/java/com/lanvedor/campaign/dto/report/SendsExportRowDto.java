/*
 * Holds one row of a sends export (campaign, template, recipient, client, status and per-stage
 * timestamps), with Lombok generating accessors, equals/hashCode, a builder and both constructors.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * signature.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendsExportRowDto {

    private Long campaignId;
    private String templateName;
    private String templateCategory;
    private String recipient;
    private Long clientId;
    private String status;

    private LocalDateTime sentAt;
    private LocalDateTime lastStatusAt;
    private LocalDateTime deliveredAt;
    private LocalDateTime readAt;
    private LocalDateTime respondedAt;
    private LocalDateTime failedAt;

}
