/*
 * Declares the reporting queries. Most methods share one filter shape: a from/to LocalDateTime
 * range, businessPhoneId as a String, a Boolean countPartial and a String source, and the Filtered
 * variants add category and templateName. Single aggregates come back as Mono, row sets as Flux,
 * and exports as one byte array.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.report.AgentPerformanceDto;
import com.lanvedor.campaign.dto.report.CampaignReportDto;
import com.lanvedor.campaign.dto.report.CategoryStatsDto;
import com.lanvedor.campaign.dto.report.DailyStatsDto;
import com.lanvedor.campaign.dto.report.DashboardGlobalKpiDto;
import com.lanvedor.campaign.dto.report.DashboardTrafficMixDto;
import com.lanvedor.campaign.dto.report.DepartmentPerformanceDto;
import com.lanvedor.campaign.dto.report.ErrorAnalysisDto;
import com.lanvedor.campaign.dto.report.FunnelStatsDto;
import com.lanvedor.campaign.dto.report.FunnelTimingsDto;
import com.lanvedor.campaign.dto.report.HeatmapSlotDto;
import com.lanvedor.campaign.dto.report.ScheduledLeadTimeDto;
import com.lanvedor.campaign.dto.report.ScheduledOperationalHealthDto;
import com.lanvedor.campaign.dto.report.ScheduledProjectionDto;
import com.lanvedor.campaign.dto.report.ScheduledRecurrenceFatigueDto;
import com.lanvedor.campaign.dto.report.ScheduledTimingInsightDto;
import com.lanvedor.campaign.dto.report.TemplatePerformanceDto;

import java.time.LocalDateTime;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ReportService {
    /**
     * Boolean is the wrapper type, so countPartial can arrive as null as well as true or false.
     */
    Mono<DashboardGlobalKpiDto> getDashboardKpis(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    Flux<DashboardTrafficMixDto> getDashboardTrafficMix(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    Flux<DailyStatsDto> getDailyStats(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    Mono<FunnelStatsDto> getGlobalFunnel(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    Mono<FunnelTimingsDto> getGlobalFunnelTimings(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    /**
     * These template, agent and error reports take only the business phone id, with no date range
     * or partial flag.
     */
    Flux<TemplatePerformanceDto> getTemplatePerformance(String businessPhoneId);
    Flux<TemplatePerformanceDto> getTemplatePerformanceByCategory(String businessPhoneId, String category);
    Flux<AgentPerformanceDto> getAgentPerformance(String businessPhoneId);
    /**
     * limit is a primitive int, so it cannot be null; getAllErrors takes no limit at all.
     */
    Flux<ErrorAnalysisDto> getTopErrors(int limit, String businessPhoneId);
    Flux<ErrorAnalysisDto> getAllErrors(String businessPhoneId);
    Flux<CampaignReportDto> getCampaignReport(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);
    /**
     * The ByPhone variant has exactly the same parameters as getCampaignReport; only the method
     * chosen tells them apart.
     */
    Flux<CampaignReportDto> getCampaignReportByPhone(LocalDateTime from, LocalDateTime to, String businessPhoneId, Boolean countPartial, String source);

    Mono<DashboardGlobalKpiDto> getDashboardKpisFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    Flux<DashboardTrafficMixDto> getDashboardTrafficMixFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    Flux<DailyStatsDto> getDailyStatsFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    Mono<FunnelStatsDto> getGlobalFunnelFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    Mono<FunnelTimingsDto> getGlobalFunnelTimingsFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    /**
     * Unlike its siblings, this one takes templateCategory in addition to category, so the two are
     * separate filters.
     */
    Flux<TemplatePerformanceDto> getTemplatePerformanceFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, String templateCategory, Boolean countPartial, String source);
    Flux<AgentPerformanceDto> getAgentPerformanceFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    /**
     * The department report takes category but no templateName.
     */
    Flux<DepartmentPerformanceDto> getDepartmentPerformanceFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, Boolean countPartial, String source);
    Flux<CampaignReportDto> getCampaignReportFiltered(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);

    /**
     * Category stats use the full Filtered parameter set without the Filtered suffix in the name.
     */
    Flux<CategoryStatsDto> getCategoryStats(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    /**
     * The heatmap breaks the shared shape: includePartial replaces countPartial and channel
     * replaces source.
     */
    Flux<HeatmapSlotDto> getHeatmap(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean includePartial, String channel);

    /**
     * Exports return the whole file as a single byte array in one Mono, so the full content is
     * held in memory at once rather than streamed.
     */
    Mono<byte[]> exportSends(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName, Boolean countPartial, String source);
    /**
     * The per-campaign export needs only the campaign id, with no tenant or date filter.
     */
    Mono<byte[]> exportSendsByCampaign(Long campaignId);

    /**
     * The scheduled insight methods take range, phone, category and template name, but no
     * countPartial or source.
     */
    Flux<ScheduledTimingInsightDto> getScheduledTimingInsights(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName);

    /** Proyección de próxima ejecución y estado acumulado del CICLO ACTUAL. No usa dashboard date filter. */
    Flux<ScheduledProjectionDto> getScheduledProjections(String businessPhoneId, String category, String templateName);
    /** Métricas operacionales de salud del CICLO ACTUAL. */
    Mono<ScheduledOperationalHealthDto> getScheduledOperationalHealth(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName);
    /** Fatiga de destinatarios por recurrencia. Respeta fecha picker. */
    Flux<ScheduledRecurrenceFatigueDto> getScheduledRecurrenceFatigue(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName);
    /** Análisis de tiempo de aprobación a inicio. Respeta fecha picker. */
    Flux<ScheduledLeadTimeDto> getScheduledLeadTimeAnalysis(LocalDateTime from, LocalDateTime to, String businessPhoneId, String category, String templateName);

    /**
     * Takes no arguments and returns only completion, so a refresh is not scoped to any business
     * phone or date range.
     */
    Mono<Void> refreshAllMaterializedViews();
}
