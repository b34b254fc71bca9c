/*
 * Serves the reporting endpoints of a campaign messaging service as reactive Spring code. Each
 * public method logs its filters and delegates to one of three repositories. Several methods then
 * post-process the rows before returning a Mono or Flux. Null or absent counters are turned into
 * zeros, and percentages are derived with one-decimal rounding through the shared pct and round
 * helpers. Campaign reports pair a header query with a detail lookup per campaign and assemble
 * nested DTOs. Excel exports collect every row and then hand the list to the export service on a
 * boundedElastic thread. The class holds no mutable state of its own, only the injected
 * collaborators.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.report.AgentPerformanceDto;
import com.lanvedor.campaign.dto.report.CampaignReportDetailDto;
import com.lanvedor.campaign.dto.report.CampaignReportDto;
import com.lanvedor.campaign.dto.report.CampaignReportErrorDto;
import com.lanvedor.campaign.dto.report.CampaignReportHeaderRow;
import com.lanvedor.campaign.dto.report.CampaignReportOriginDto;
import com.lanvedor.campaign.dto.report.CampaignReportSummaryDto;
import com.lanvedor.campaign.dto.report.CampaignReportTimelineDto;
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
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ReportViewRepository;
import com.lanvedor.campaign.service.services.ReportService;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Its only state is the four final collaborators, which the Lombok-generated constructor receives,
 * so one Spring bean instance serves every request. Each public method returns a publisher, and
 * the derived-value steps inside map or flatMapMany run only when the repository publisher emits.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReportServiceImpl implements ReportService {

    /**
     * Serves the live-table queries: dashboard KPIs, traffic mix, filtered daily stats and funnel,
     * campaign report headers, and the scheduled-campaign insights.
     */
    private final CampaignRepository campaignRepository;
    /**
     * Reads per-message rows: the detail list of each campaign report, heatmap slots, category
     * stats and the rows behind both Excel exports.
     */
    private final CampaignDetailRepository campaignDetailRepository;
    /**
     * Backs the view-based reports (daily stats, funnel, funnel timings, templates, agents,
     * departments, errors) and the refresh of those views.
     */
    private final ReportViewRepository reportViewRepository;
    /**
     * Turns a collected list of export rows into workbook bytes; its calls are wrapped in
     * fromCallable on boundedElastic below so the work stays off the event loop.
     */
    private final ExcelExportServiceImpl excelExportService;

    // ══════════════════════════════════════════════════════════════════════
    // KPIs
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<DashboardGlobalKpiDto> getDashboardKpis(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        // Always yields exactly one KPI object: when the query emits nothing, the all-zero default
        // is used instead, so callers never receive an empty Mono.
        log.info("[REPORT] KPIs from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        return campaignRepository.getGlobalDashboardKpis(startDate, endDate, canal, isScheduled, source)
                .defaultIfEmpty(new DashboardGlobalKpiDto(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0.0, 0.0, 0.0))
                .map(kpis -> {
                    // Null counters must become 0 first, because the next line unboxes the total
                    // and the rate lines unbox the numerators; a null Long there would throw a
                    // NullPointerException.
                    this.safe(kpis);
                    long total = kpis.getTotalProcessedMessages();
                    // Rates are recomputed only for a positive total, which avoids dividing by
                    // zero; otherwise they keep the values the row already held (0.0 in the
                    // default). Example: 45 delivered of 60 processed gives 4500 / 60 = 75.0.
                    if (total > 0) {
                        kpis.setGlobalSuccessRate(round((kpis.getTotalDeliveredMessages() * 100.0) / total));
                        kpis.setGlobalReadRate(round((kpis.getTotalReadMessages() * 100.0) / total));
                        kpis.setGlobalResponseRate(round((kpis.getTotalRespondedMessages() * 100.0) / total));
                    }
                    return kpis;
                });
    }

    // ══════════════════════════════════════════════════════════════════════
    // TRAFFIC MIX
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<DashboardTrafficMixDto> getDashboardTrafficMix(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Traffic Mix from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        // All rows are collected first because each percentage needs the grand total before any
        // row can be emitted.
        return campaignRepository.getDashboardTrafficMix(startDate, endDate, canal, isScheduled, source)
                .collectList()
                .flatMapMany(list -> {
                    // A null count adds 0 to the total. Example: counts 30, 10 and null give a
                    // total of 40, so the percentages are 75.0, 25.0 and 0.0.
                    long totalTraffic = list.stream().mapToLong(m -> m.getCount() != null ? m.getCount() : 0).sum();
                    // Rows are mutated in place and re-emitted in their original order; when the
                    // total is zero, every row gets 0.0.
                    list.forEach(mix -> mix.setPercentage(
                            totalTraffic > 0 && mix.getCount() != null
                                    ? round((mix.getCount() * 100.0) / totalTraffic) : 0.0
                    ));
                    return Flux.fromIterable(list);
                });
    }

    // ══════════════════════════════════════════════════════════════════════
    // DAILY STATS — vista materializada salvo filtro por canal, programación o source
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<DailyStatsDto> getDailyStats(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Daily stats from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        // The materialized view cannot filter by channel, schedule or source, so any of these
        // filters sends the query to the live tables. The view is used only when all three are
        // null, which means the source passed below is always null.
        if (canal != null || isScheduled != null || source != null) {
            // Department and phone are passed as null because this overload accepts no such
            // filters.
            return campaignRepository.getDailyStatsFiltered(startDate, endDate, null, null, canal, isScheduled, source);
        }
        return reportViewRepository.getDailyStats(startDate, endDate, source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // FUNNEL
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<FunnelStatsDto> getGlobalFunnel(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Global funnel from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        // The zero row makes an empty result produce a funnel whose counts and rates are all 0,
        // rather than an empty Mono.
        return reportViewRepository.getGlobalFunnelRaw(startDate, endDate, canal, isScheduled, source)
                .defaultIfEmpty(new ReportViewRepository.FunnelRawRow(0L, 0L, 0L, 0L, 0L, 0L))
                .map(row -> {
                    // Each counter is unboxed through safe, so a null column counts as 0 and the
                    // pct calls below never see a null.
                    long total = safe(row.getTotalMessages());
                    long sent = safe(row.getTotalSent());
                    long delivered = safe(row.getTotalDelivered());
                    long read = safe(row.getTotalRead());
                    long responded = safe(row.getTotalResponded());
                    long failed = safe(row.getTotalFailed());

                    // Stage rates divide by the total, while the three conversion rates divide by
                    // the previous stage, so a conversion can be far higher than the matching
                    // stage rate. Example: total 200, sent 100, delivered 80 and read 40 give a
                    // readRate of 20.0 but a deliveryToReadConv of 50.0.
                    return FunnelStatsDto.builder()
                            .totalMessages(total)
                            .totalSent(sent)
                            .totalDelivered(delivered)
                            .totalRead(read)
                            .totalResponded(responded)
                            .totalFailed(failed)
                            .sentRate(pct(sent, total))
                            .deliveryRate(pct(delivered, total))
                            .readRate(pct(read, total))
                            .responseRate(pct(responded, total))
                            .failureRate(pct(failed, total))
                            .sentToDeliveryConv(pct(delivered, sent))
                            .deliveryToReadConv(pct(read, delivered))
                            .readToResponseConv(pct(responded, read))
                            .build();
                });
    }

    // ══════════════════════════════════════════════════════════════════════
    // FUNNEL TIMINGS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<FunnelTimingsDto> getGlobalFunnelTimings(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Funnel timings from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        // The default row has null averages and zero sample sizes, so an empty result gives null
        // duration fields (formatSeconds returns null for them) instead of "0s". Each raw seconds
        // value is returned next to its formatted text.
        return reportViewRepository.getGlobalFunnelTimingsRaw(startDate, endDate, canal, isScheduled, source)
                .defaultIfEmpty(new ReportViewRepository.FunnelTimingsRawRow(null, null, null, null, 0L, 0L, 0L))
                .map(row -> FunnelTimingsDto.builder()
                        .avgSecondsToDeliver(row.getAvgSecondsToDeliver())
                        .avgSecondsToRead(row.getAvgSecondsToRead())
                        .avgSecondsToRespond(row.getAvgSecondsToRespond())
                        .avgTotalJourneySeconds(row.getAvgTotalJourneySeconds())
                        .avgTimeToDeliver(formatSeconds(row.getAvgSecondsToDeliver()))
                        .avgTimeToRead(formatSeconds(row.getAvgSecondsToRead()))
                        .avgTimeToRespond(formatSeconds(row.getAvgSecondsToRespond()))
                        .avgTotalJourney(formatSeconds(row.getAvgTotalJourneySeconds()))
                        .sampleSizeDeliver(row.getSampleSizeDeliver())
                        .sampleSizeRead(row.getSampleSizeRead())
                        .sampleSizeRespond(row.getSampleSizeRespond())
                        .build());
    }

    /**
     * Same mapping as getGlobalFunnelTimings, against the query that also takes department and
     * phone; because the builder is written out in both methods, a field added to FunnelTimingsDto
     * has to be set in each.
     */
    @Override
    public Mono<FunnelTimingsDto> getGlobalFunnelTimingsFiltered(LocalDateTime startDate,
                                                                  LocalDateTime endDate,
                                                                  String departmentName,
                                                                  String phoneNumber,
                                                                  String canal,
                                                                  Boolean isScheduled,
                                                                  String source) {
        log.info("[REPORT] Funnel timings filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}", departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        return reportViewRepository.getGlobalFunnelTimingsRawFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source)
                .defaultIfEmpty(new ReportViewRepository.FunnelTimingsRawRow(null, null, null, null, 0L, 0L, 0L))
                .map(row -> FunnelTimingsDto.builder()
                        .avgSecondsToDeliver(row.getAvgSecondsToDeliver())
                        .avgSecondsToRead(row.getAvgSecondsToRead())
                        .avgSecondsToRespond(row.getAvgSecondsToRespond())
                        .avgTotalJourneySeconds(row.getAvgTotalJourneySeconds())
                        .avgTimeToDeliver(formatSeconds(row.getAvgSecondsToDeliver()))
                        .avgTimeToRead(formatSeconds(row.getAvgSecondsToRead()))
                        .avgTimeToRespond(formatSeconds(row.getAvgSecondsToRespond()))
                        .avgTotalJourney(formatSeconds(row.getAvgTotalJourneySeconds()))
                        .sampleSizeDeliver(row.getSampleSizeDeliver())
                        .sampleSizeRead(row.getSampleSizeRead())
                        .sampleSizeRespond(row.getSampleSizeRespond())
                        .build());
    }

    // ══════════════════════════════════════════════════════════════════════
    // TEMPLATES
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformance(String source) {
        log.info("[REPORT] Template performance source={}", source);
        // A non-null source switches to the filtered query with every other filter null; with no
        // source, the argument-free unfiltered query is used.
        if (source != null) {
            return reportViewRepository.getTemplatePerformanceFiltered(null, null, null, null, null, null, null, source);
        }
        return reportViewRepository.getTemplatePerformance();
    }

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformanceByCategory(String category, String source) {
        log.info("[REPORT] Template performance by category {} source={}", category, source);
        // The category is upper-cased before it reaches the query, and every other filter except
        // source is passed as null.
        return reportViewRepository.getTemplatePerformanceFiltered(null, null, null, null, category.toUpperCase(), null, null, source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // AGENTES (canal de envío)
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<AgentPerformanceDto> getAgentPerformance(String source) {
        log.info("[REPORT] Agent performance source={}", source);
        // Same switch as getTemplatePerformance: a non-null source goes to the filtered query with
        // the remaining filters null, otherwise the unfiltered query runs.
        if (source != null) {
            return reportViewRepository.getAgentPerformanceFiltered(null, null, null, null, null, null, source);
        }
        return reportViewRepository.getAgentPerformance();
    }

    // ══════════════════════════════════════════════════════════════════════
    // FILTRADOS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformanceFiltered(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String category, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Template performance filtered dept={} phone={} category={} canal={} from {} to {} isScheduled={} source={}", departmentName, phoneNumber, category, canal, startDate, endDate, isScheduled, source);
        // Only a non-null category is upper-cased; a null category is passed through unchanged.
        return reportViewRepository.getTemplatePerformanceFiltered(
                startDate, endDate, departmentName, phoneNumber, category != null ? category.toUpperCase() : null, canal, isScheduled, source);
    }

    @Override
    public Flux<AgentPerformanceDto> getAgentPerformanceFiltered(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Agent performance filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}", departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // All seven filters reach the query exactly as received; nothing is normalised here.
        return reportViewRepository.getAgentPerformanceFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // DEPARTAMENTOS (origen del mensaje)
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<DepartmentPerformanceDto> getDepartmentPerformanceFiltered(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Phone performance filtered dept={} canal={} from {} to {} isScheduled={} source={}", departmentName, canal, startDate, endDate, isScheduled, source);
        // Passes straight through; unlike the agent and template variants, this query takes no
        // phone filter.
        return reportViewRepository.getDepartmentPerformanceFiltered(startDate, endDate, departmentName, canal, isScheduled, source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // ERRORES
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<ErrorAnalysisDto> getTopErrors(int limit, String source) {
        log.info("[REPORT] Top {} errors source={}", limit, source);
        // limit and source are handed to the query as given; rows come back in whatever order the
        // query emits them.
        return reportViewRepository.getTopErrors(limit, source);
    }

    @Override
    public Flux<ErrorAnalysisDto> getAllErrors(String source) {
        log.info("[REPORT] All errors source={}", source);
        // Same source filter as getTopErrors, with no row limit.
        return reportViewRepository.getAllErrors(source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // REPORTE DE CAMPAÑAS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<CampaignReportDto> getCampaignReport(
            LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Campaign report from {} to {} canal={} isScheduled={} source={}", startDate, endDate, canal, isScheduled, source);
        // Each header triggers its own detail lookup by campaign id. flatMap runs these lookups
        // concurrently, so reports are emitted as their lookups finish and may not follow header
        // order. collectList turns a campaign with no detail rows into an empty details list
        // rather than dropping it.
        return campaignRepository.getCampaignReportHeaders(startDate, endDate, canal, isScheduled, source)
                .flatMap(header ->
                        campaignDetailRepository
                                .findByCampaignId(header.getCampaignId())
                                .collectList()
                                .map(details -> this.buildCampaignReportDto(header, details))
                );
    }

    @Override
    public Flux<CampaignReportDto> getCampaignReportByPhone(
            LocalDateTime startDate, LocalDateTime endDate, String phoneNumber, Boolean isScheduled, String source) {
        log.info("[REPORT] Campaign report by phone {} from {} to {} isScheduled={} source={}", phoneNumber, startDate, endDate, isScheduled, source);
        // Same header-plus-details assembly as getCampaignReport, with the header query narrowed
        // by sender phone instead of channel.
        return campaignRepository.getCampaignReportHeadersByPhone(startDate, endDate, phoneNumber, isScheduled, source)
                .flatMap(header ->
                        campaignDetailRepository
                                .findByCampaignId(header.getCampaignId())
                                .collectList()
                                .map(details -> this.buildCampaignReportDto(header, details))
                );
    }

    // ══════════════════════════════════════════════════════════════════════
    // KPIs / TRAFFIC MIX / DAILY STATS / FUNNEL FILTRADOS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<DashboardGlobalKpiDto> getDashboardKpisFiltered(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] KPIs filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}",
                departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // Mirrors getDashboardKpis: the zero default, the in-place null scrubbing and the rates
        // computed only for a positive total, with department and phone added to the query.
        return campaignRepository.getGlobalDashboardKpisFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source)
                .defaultIfEmpty(new DashboardGlobalKpiDto(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0.0, 0.0, 0.0))
                .map(kpis -> {
                    this.safe(kpis);
                    long total = kpis.getTotalProcessedMessages();
                    if (total > 0) {
                        kpis.setGlobalSuccessRate(round((kpis.getTotalDeliveredMessages() * 100.0) / total));
                        kpis.setGlobalReadRate(round((kpis.getTotalReadMessages() * 100.0) / total));
                        kpis.setGlobalResponseRate(round((kpis.getTotalRespondedMessages() * 100.0) / total));
                    }
                    return kpis;
                });
    }

    @Override
    public Flux<DashboardTrafficMixDto> getDashboardTrafficMixFiltered(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Traffic Mix filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}",
                departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // Percentages are relative to the filtered total, so they describe shares within the
        // filtered slice only. Example: two rows of 5 each give 50.0 apiece.
        return campaignRepository.getDashboardTrafficMixFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source)
                .collectList()
                .flatMapMany(list -> {
                    long totalTraffic = list.stream().mapToLong(m -> m.getCount() != null ? m.getCount() : 0).sum();
                    list.forEach(mix -> mix.setPercentage(
                            totalTraffic > 0 && mix.getCount() != null
                                    ? round((mix.getCount() * 100.0) / totalTraffic) : 0.0));
                    return Flux.fromIterable(list);
                });
    }

    @Override
    public Flux<DailyStatsDto> getDailyStatsFiltered(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Daily stats filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}",
                departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // This variant always reads the live tables, even when every filter is null, unlike
        // getDailyStats.
        return campaignRepository.getDailyStatsFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source);
    }

    @Override
    public Mono<FunnelStatsDto> getGlobalFunnelFiltered(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Global funnel filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}",
                departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // Unlike getGlobalFunnel, the counts come from campaignRepository, but the row type is the
        // same FunnelRawRow, so the zero default and the rate arithmetic match.
        return campaignRepository.getGlobalFunnelRawFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source)
                .defaultIfEmpty(new ReportViewRepository.FunnelRawRow(0L, 0L, 0L, 0L, 0L, 0L))
                .map(row -> {
                    long total     = safe(row.getTotalMessages());
                    long sent      = safe(row.getTotalSent());
                    long delivered = safe(row.getTotalDelivered());
                    long read      = safe(row.getTotalRead());
                    long responded = safe(row.getTotalResponded());
                    long failed    = safe(row.getTotalFailed());

                    return FunnelStatsDto.builder()
                            .totalMessages(total).totalSent(sent).totalDelivered(delivered)
                            .totalRead(read).totalResponded(responded).totalFailed(failed)
                            .sentRate(pct(sent, total))
                            .deliveryRate(pct(delivered, total))
                            .readRate(pct(read, total))
                            .responseRate(pct(responded, total))
                            .failureRate(pct(failed, total))
                            .sentToDeliveryConv(pct(delivered, sent))
                            .deliveryToReadConv(pct(read, delivered))
                            .readToResponseConv(pct(responded, read))
                            .build();
                });
    }

    @Override
    public Flux<CampaignReportDto> getCampaignReportFiltered(
            LocalDateTime startDate, LocalDateTime endDate,
            String departmentName, String phoneNumber, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Campaign report filtered dept={} phone={} canal={} from {} to {} isScheduled={} source={}",
                departmentName, phoneNumber, canal, startDate, endDate, isScheduled, source);
        // Same header-plus-details assembly as the other campaign reports, narrowed by department,
        // phone and channel.
        return campaignRepository.getCampaignReportHeadersFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, source)
                .flatMap(header ->
                        campaignDetailRepository
                                .findByCampaignId(header.getCampaignId())
                                .collectList()
                                .map(details -> buildCampaignReportDto(header, details))
                );
    }

    // ══════════════════════════════════════════════════════════════════════
    // HEATMAP — desde campaign_detail
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<HeatmapSlotDto> getHeatmap(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] Heatmap from {} to {} phone={} dept={} canal={} isScheduled={}",
                startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        return campaignDetailRepository
                .getHeatmapSlots(startDate, endDate, phoneNumber, departmentName, isScheduled)
                .map(slot -> {
                    // Rates here divide by sends, not by processed messages, and are set only for
                    // slots with at least one send; other slots keep the rates the query returned.
                    // Example: 200 sent, 50 read and 10 responded give 25.0 and 5.0.
                    long sent = slot.getSent();
                    if (sent > 0) {
                        slot.setReadRate(round((slot.getReadCount() * 100.0) / sent));
                        slot.setResponseRate(round((slot.getRespondedCount() * 100.0) / sent));
                    }
                    return slot;
                });
    }

    // ══════════════════════════════════════════════════════════════════════
    // EXPORTACIÓN EXCEL — el armado del archivo corre en boundedElastic
    // para no bloquear el event loop.
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<byte[]> exportSends(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] exportSends from {} to {} phone={} dept={} canal={} isScheduled={}",
                startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        // collectList holds every matching row in memory before the workbook is built, and an
        // empty result still yields a list. fromCallable defers the build until subscription and
        // turns an exception from the export service into an error signal. subscribeOn moves that
        // work to boundedElastic.
        return campaignDetailRepository
                .getSendsForExport(startDate, endDate, phoneNumber, departmentName, isScheduled)
                .collectList()
                .flatMap(rows -> Mono
                        .fromCallable(() -> excelExportService.buildSendsExcel(rows))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    // ══════════════════════════════════════════════════════════════════════
    // CATEGORIAS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<CategoryStatsDto> getCategoryStats(
            LocalDateTime startDate, LocalDateTime endDate,
            String phoneNumber, String departmentName, String canal, Boolean isScheduled, String source) {
        log.info("[REPORT] getCategoryStats from {} to {} phone={} dept={} canal={} isScheduled={}",
                startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        // The category stats are returned as the repository emits them, with no rates derived
        // here.
        return campaignDetailRepository.getCategoryStats(startDate, endDate, phoneNumber, departmentName, isScheduled);
    }

    @Override
    public Mono<byte[]> exportSendsByCampaign(Long campaignId) {
        log.info("[REPORT] exportSendsByCampaign campaignId={}", campaignId);
        // Uses the same collect-then-offload pattern as exportSends; if the campaign has no rows,
        // the workbook is built from an empty list.
        return campaignDetailRepository
                .getSendsForExportByCampaign(campaignId)
                .collectList()
                .flatMap(rows -> Mono
                        .fromCallable(() -> excelExportService.buildSendsDetailExcel(rows))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    // ══════════════════════════════════════════════════════════════════════
    // REFRESH VISTAS MATERIALIZADAS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Mono<Void> refreshAllMaterializedViews() {
        log.info("[REPORT] Refreshing all materialized views...");
        // then chains the five refreshes strictly in sequence, each starting only after the
        // previous one completes. An error in any refresh ends the chain, so the later views are
        // not refreshed and the error is logged and passed to the caller.
        return reportViewRepository.refreshDailyStats()
                .then(reportViewRepository.refreshTemplatePerformance())
                .then(reportViewRepository.refreshAgentPerformance())
                .then(reportViewRepository.refreshDepartmentPerformance())
                .then(reportViewRepository.refreshErrorAnalysis())
                .doOnSuccess(v -> log.info("[REPORT] All materialized views refreshed."))
                .doOnError(e -> log.error("[REPORT] Error refreshing materialized views: {}", e.getMessage()));
    }

    // ══════════════════════════════════════════════════════════════════════
    // SCHEDULED CAMPAIGN INSIGHTS
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public Flux<ScheduledTimingInsightDto> getScheduledTimingInsights(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String source) {
        log.info("[REPORT] Scheduled Timing Insights dept={} phone={} from {} to {} source={}", departmentName, phoneNumber, startDate, endDate, source);
        // Passed through unchanged; the scheduled insights always query the live campaign tables
        // and take no channel filter.
        return campaignRepository.getScheduledTimingInsights(startDate, endDate, departmentName, phoneNumber, source);
    }

    @Override
    public Flux<ScheduledProjectionDto> getScheduledProjections(String departmentName, String phoneNumber, String source) {
        log.info("[REPORT] Scheduled Projections dept={} phone={} source={}", departmentName, phoneNumber, source);
        // Takes no date range; projections are requested by department, phone and source only.
        return campaignRepository.getScheduledProjections(departmentName, phoneNumber, source);
    }

    @Override
    public Mono<ScheduledOperationalHealthDto> getScheduledOperationalHealth(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String source) {
        log.info("[REPORT] Scheduled Operational Health dept={} phone={} from {} to {} source={}", departmentName, phoneNumber, startDate, endDate, source);
        // An empty result becomes a neutral health record: zero scheduled, zero lag, zero
        // cancellation rate and a full 100.0 score.
        return campaignRepository.getScheduledOperationalHealth(startDate, endDate, departmentName, phoneNumber, source)
                .defaultIfEmpty(ScheduledOperationalHealthDto.builder()
                        .avgProcessingLagSeconds(0.0)
                        .cancellationRate(0.0)
                        .totalScheduled(0L)
                        .healthScore(100.0)
                        .build());
    }

    @Override
    public Flux<ScheduledRecurrenceFatigueDto> getScheduledRecurrenceFatigue(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String source) {
        log.info("[REPORT] Scheduled Recurrence Fatigue dept={} phone={} from {} to {} source={}", departmentName, phoneNumber, startDate, endDate, source);
        // Passed through unchanged with the same five filters as the other scheduled insights.
        return campaignRepository.getScheduledRecurrenceFatigue(startDate, endDate, departmentName, phoneNumber, source);
    }

    @Override
    public Flux<ScheduledLeadTimeDto> getScheduledLeadTimeAnalysis(
            LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String source) {
        log.info("[REPORT] Scheduled Lead Time Analysis dept={} phone={} from {} to {} source={}", departmentName, phoneNumber, startDate, endDate, source);
        // Passed through unchanged; no derived values are added to the lead-time rows here.
        return campaignRepository.getScheduledLeadTimeAnalysis(startDate, endDate, departmentName, phoneNumber, source);
    }

    // ══════════════════════════════════════════════════════════════════════
    // HELPERS PRIVADOS
    // ══════════════════════════════════════════════════════════════════════

    private CampaignReportDto buildCampaignReportDto(
            CampaignReportHeaderRow header,
            List<CampaignDetail> details) {

        // Builds one nested report: origin and summary from the header, one detail entry per
        // CampaignDetail in list order, then the scheduling fields copied from the header
        // unchanged. The summary counts come from the header and are not counted from the details.
        return CampaignReportDto.builder()
                .campaignId(header.getCampaignId())
                .createdAt(header.getCreatedAt())
                .origin(CampaignReportOriginDto.builder()
                        .agentName(header.getAgentName())
                        .channel(header.getChannelName())
                        .senderPhone(header.getSenderPhone())
                        .department(header.getDepartmentName())
                        .templateName(header.getTemplateName())
                        .templateCategory(header.getTemplateCategory())
                        .source(header.getSource())
                        .build())
                .summary(CampaignReportSummaryDto.builder()
                        .total(header.getTotalMessages())
                        .sent(header.getSentCount())
                        .delivered(header.getDeliveredCount())
                        .read(header.getReadCount())
                        .responded(header.getRespondedCount())
                        .failed(header.getFailedCount())
                        .build())
                .details(
                        details.stream()
                                .map(this::buildDetailDto)
                                .toList()
                )
                // Scheduling fields
                .seriesId(header.getSeriesId())
                .parentId(header.getParentId())
                .recurrenceType(header.getRecurrenceType())
                .recurrenceInterval(header.getRecurrenceInterval())
                .startDate(header.getStartDate())
                .endDate(header.getEndDate())
                .scheduleStatus(header.getScheduleStatus())
                .build();
    }

    private CampaignReportDetailDto buildDetailDto(CampaignDetail detail) {
        // The status match ignores case, so "failed" and "FAILED" both count; a null status is not
        // failed, since equalsIgnoreCase(null) returns false.
        boolean failed = "FAILED".equalsIgnoreCase(detail.getMessageStatus());

        // error stays null unless the message failed and carries an error code; a failed message
        // without a code gets no error block.
        CampaignReportErrorDto error = null;
        if (failed && detail.getErrorCode() != null) {
            error = CampaignReportErrorDto.builder()
                    .code(detail.getErrorCode())
                    .description(detail.getErrorDescription())
                    .timestamp(detail.getFailedAt())
                    .build();
        }

        // Timestamps are copied as they are, so a null stage time in the entity stays null in the
        // timeline.
        return CampaignReportDetailDto.builder()
                .recipient(detail.getRecipientPhone())
                .clientId(detail.getClientId())
                .status(detail.getMessageStatus())
                .timeline(CampaignReportTimelineDto.builder()
                        .sentAt(detail.getSentAt())
                        .deliveredAt(detail.getDeliveredAt())
                        .readAt(detail.getReadAt())
                        .respondedAt(detail.getRespondedAt())
                        .failedAt(detail.getFailedAt())
                        .build())
                .error(error)
                .build();
    }

    /**
     * Rounds to one decimal place, with halves going up. Example: 66.666 becomes 666.66, rounds to
     * 667, then gives 66.7; 12.25 becomes 122.5, then 123, then 12.3.
     */
    private double round(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Gives the percentage of numerator over denominator to one decimal, and 0.0 when the
     * denominator is zero or negative. Example: pct(2, 3) gives 200 / 3 = 66.666…, which rounds to
     * 66.7.
     */
    private double pct(long numerator, long denominator) {
        return denominator > 0 ? round((numerator * 100.0) / denominator) : 0.0;
    }

    /**
     * Unboxes a nullable counter, mapping null to 0 so the arithmetic that follows can use
     * primitive longs.
     */
    private long safe(Long value) {
        return value != null ? value : 0L;
    }

    /**
     * Replaces null counters with 0 in place. The three rate fields are left as they are, because
     * the callers set them afterwards, and only when the total is positive.
     */
    private void safe(DashboardGlobalKpiDto kpis) {
        if (kpis.getTotalProcessedMessages() == null) kpis.setTotalProcessedMessages(0L);
        if (kpis.getTotalSentMessages() == null) kpis.setTotalSentMessages(0L);
        if (kpis.getTotalDeliveredMessages() == null) kpis.setTotalDeliveredMessages(0L);
        if (kpis.getTotalReadMessages() == null) kpis.setTotalReadMessages(0L);
        if (kpis.getTotalRespondedMessages() == null) kpis.setTotalRespondedMessages(0L);
        if (kpis.getTotalFailedMessages() == null) kpis.setTotalFailedMessages(0L);
        if (kpis.getTotalPendingVolume() == null) kpis.setTotalPendingVolume(0L);
        if (kpis.getTotalCampaignsExecuted() == null) kpis.setTotalCampaignsExecuted(0L);
    }

    private String formatSeconds(Double seconds) {
        // A null input stays null, so a missing average is shown blank rather than as "0s".
        if (seconds == null) return null;
        // Fractions are truncated, not rounded: 59.9 becomes 59 and prints as "59s".
        long secs = seconds.longValue();
        // Under a minute gives seconds only, under an hour gives minutes and seconds, and
        // otherwise hours and minutes with the seconds dropped. Example: 125 gives "2m 5s"; 3725
        // gives 3725 / 3600 = 1 hour with 125 seconds left, which is 2 minutes, so "1h 2m".
        if (secs < 60)   return secs + "s";
        if (secs < 3600) return (secs / 60) + "m " + (secs % 60) + "s";
        return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
    }
}
