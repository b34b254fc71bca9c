package com.lanvedor.campaign.dto.report;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Fila del análisis completo de una campaña.
 * Incluye toda la información de la campaña y las métricas agregadas de los mensajes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CampaignReportHeaderRow {
    private Long campaignId;
    private LocalDateTime createdAt;

    // Métricas agregadas de mensajes
    private Integer totalMessages;
    /**
     * Counts are boxed Integer, so a row built without them holds null, not zero. Code that sums
     * them or divides by them must handle null.
     */
    private Integer sentCount;
    private Integer deliveredCount;
    private Integer readCount;
    private Integer respondedCount;
    private Integer failedCount;

    // Información de la campaña
    private String agentName;
    /**
     * Names here differ from CampaignReportOriginDto (channelName vs channel, departmentName vs
     * department), so copying between the two must map each field by hand.
     */
    private String channelName;
    private String senderPhone;
    private String departmentName;
    private String templateName;
    private String templateCategory;
    private String source;

    // Programación (t_campaign / t_campaign_schedule)
    private Long seriesId;
    private Long parentId;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private String scheduleStatus;
}
