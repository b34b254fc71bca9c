/*
 * Lombok-generated data holder pairing a campaign report's origin, summary and per-record details
 * with its series and schedule fields.
 */
package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

// 報表 DTO
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CampaignReportDto {
  private Long campaignId;
  private LocalDateTime createdAt;
  private CampaignReportOriginDto origin; // 原始來源
  private CampaignReportSummaryDto summary; // 統計摘要
  private List<CampaignReportDetailDto> details; // 逐筆明細

  /**
   * Lombok adds no checks, so any of these schedule fields stays null when built without it.
   */
  private Long seriesId;
  private Long parentId;
  private String recurrenceType;
  private Integer recurrenceInterval;
  private LocalDateTime startDate;
  private LocalDateTime endDate;
  private String scheduleStatus;
}
