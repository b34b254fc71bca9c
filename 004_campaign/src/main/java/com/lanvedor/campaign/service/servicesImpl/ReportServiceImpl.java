/*
 * Builds campaign messaging reports as reactive streams. It reads aggregate rows from three
 * repositories and derives percentages in the service, each rounded to one decimal by round and
 * pct. Most public methods log their filters, run one repository query, and then either pass the
 * stream through or map each row to fill in rates. Empty single-row results are replaced by
 * zero-filled rows so callers always get a value. Campaign reports fan out from header rows to a
 * detail lookup per campaign, then the private builders assemble nested DTOs. Excel exports
 * collect every row into a list and build the workbook off the reactive threads.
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
import com.lanvedor.campaign.dto.report.DashboardTrendDto;
import com.lanvedor.campaign.dto.report.DepartmentPerformanceDto;
import com.lanvedor.campaign.dto.report.ErrorAnalysisDto;
import com.lanvedor.campaign.dto.report.FunnelStatsDto;
import com.lanvedor.campaign.dto.report.FunnelTimingsDto;
import com.lanvedor.campaign.dto.report.HeatmapSlotDto;
import com.lanvedor.campaign.dto.report.PhoneStatsChartsDto;
import com.lanvedor.campaign.dto.report.PhoneStatsDailyDto;
import com.lanvedor.campaign.dto.report.PhoneStatsDailyRow;
import com.lanvedor.campaign.dto.report.PhoneStatsDistributionDto;
import com.lanvedor.campaign.dto.report.PhoneStatsDto;
import com.lanvedor.campaign.dto.report.PhoneStatsTotalsDto;
import com.lanvedor.campaign.dto.report.PhoneStatsTotalsRow;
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
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Service
@RequiredArgsConstructor
public class ReportServiceImpl implements ReportService {

    /**
     * Supplies dashboard KPIs, traffic mix, trend, daily stats, the filtered funnel, campaign
     * report headers and phone statistics.
     */
    private final CampaignRepository campaignRepository;
    /**
     * Supplies per-message rows: campaign details for report building, heatmap slots, category
     * stats and export rows.
     */
    private final CampaignDetailRepository campaignDetailRepository;
    /**
     * Supplies view-based aggregates, the unfiltered funnel and timings, and scheduled analytics,
     * and runs the materialized view refreshes.
     */
    private final ReportViewRepository reportViewRepository;
    /**
     * Injected as the concrete class; buildSendsExcel and buildSendsDetailExcel are only called
     * inside a Callable on the bounded elastic scheduler, never on the calling thread.
     */
    private final ExcelExportServiceImpl excelExportService;

    // ════════════════════════════════════════════════════════════════════════
    //  CAMPAIGN ANALYTICS REPORTS
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public Mono<DashboardGlobalKpiDto> getDashboardKpis(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] KPIs from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // An empty query result becomes a zero DTO with 0.0 rates, so map always runs and the
        // caller never gets an empty Mono. When total stays zero, the rate fields keep whatever
        // the row carried, which is 0.0 for the default row.
        return campaignRepository.getGlobalDashboardKpis(startDate, endDate, canal, isScheduled)
            .defaultIfEmpty(new DashboardGlobalKpiDto(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0.0, 0.0, 0.0))
            .map(kpis -> {
                // Must run before the next line, because getTotalProcessedMessages is unboxed into
                // a long and a null count would throw NullPointerException there.
                safe(kpis);
                long total = kpis.getTotalProcessedMessages();
                if (total > 0) {
                    // Rates are taken over processed messages. For example, 45 delivered of 60
                    // processed gives 45 * 100.0 / 60 = 75.0. Multiplying by 100.0 first keeps the
                    // division in floating point.
                    kpis.setGlobalSuccessRate(round((kpis.getTotalDeliveredMessages() * 100.0) / total));
                    kpis.setGlobalReadRate(round((kpis.getTotalReadMessages() * 100.0) / total));
                    kpis.setGlobalResponseRate(round((kpis.getTotalRespondedMessages() * 100.0) / total));
                }
                return kpis;
            });
    }

    @Override
    public Flux<DashboardTrafficMixDto> getDashboardTrafficMix(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] Traffic Mix from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // The whole stream is collected first, because each row's percentage needs the grand total
        // of all rows.
        return campaignRepository.getDashboardTrafficMix(startDate, endDate, canal, isScheduled)
            .collectList()
            .flatMapMany(list -> {
                // Null counts add nothing to the total.
                long totalTraffic = list.stream().mapToLong(m -> m.getCount() != null ? m.getCount() : 0L).sum();
                // Each row gets its share of the total. For example, counts 30 and 10 give 75.0
                // and 25.0. Because each share is rounded separately, the shares can sum to
                // slightly more or less than 100. A null count or a zero total gives 0.0.
                list.forEach(mix -> mix.setPercentage(
                    totalTraffic > 0 && mix.getCount() != null ? round((mix.getCount() * 100.0) / totalTraffic) : 0.0
                ));
                return Flux.fromIterable(list);
            });
    }

    @Override
    public Flux<DashboardTrendDto> getDashboardTrend(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] Trend from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // Passed through unchanged; no rates are derived here.
        return campaignRepository.getDashboardTrend(startDate, endDate, canal, isScheduled);
    }

    @Override
    public Flux<DailyStatsDto> getDailyStats(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] Daily stats from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // Reuses the filtered query with null department and phone, so both methods share one
        // query.
        return campaignRepository.getDailyStatsFiltered(startDate, endDate, null, null, canal, isScheduled);
    }

    @Override
    public Mono<FunnelStatsDto> getGlobalFunnel(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] Global funnel from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // An empty result becomes an all-zero row, so the mapping below always yields a funnel
        // with 0.0 rates.
        return reportViewRepository.getGlobalFunnelRaw(startDate, endDate, canal, isScheduled, null)
            .defaultIfEmpty(new ReportViewRepository.FunnelRawRow(0L, 0L, 0L, 0L, 0L, 0L))
            .map(row -> {
                // Each count is unboxed through safe, so a null column counts as zero.
                long total     = safe(row.getTotalMessages());
                long sent      = safe(row.getTotalSent());
                long delivered = safe(row.getTotalDelivered());
                long read      = safe(row.getTotalRead());
                long responded = safe(row.getTotalResponded());
                long failed    = safe(row.getTotalFailed());
                // The rate fields divide each stage by total messages. The conversion fields
                // divide each stage by the stage before it. For example, total 200, sent 180 and
                // delivered 150 give a deliveryRate of 75.0 and a sentToDeliveryConv of 150 *
                // 100.0 / 180 = 83.3. pct returns 0.0 when the earlier stage is zero.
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

    @Override
    public Mono<FunnelTimingsDto> getGlobalFunnelTimings(LocalDateTime startDate, LocalDateTime endDate, String canal, Boolean isScheduled) {
        log.info("[REPORT] Funnel timings from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // The default row has null averages and zero sample sizes. formatSeconds returns null for
        // a null average, so with no data every average and formatted field is null, not zero.
        return reportViewRepository.getGlobalFunnelTimingsRaw(startDate, endDate, canal, isScheduled, null)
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

    @Override
    public Mono<FunnelTimingsDto> getGlobalFunnelTimingsFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Funnel timings filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
            departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        // Maps the row exactly as getGlobalFunnelTimings does; the two mappings are written out
        // separately, so a change to one must be repeated in the other.
        return reportViewRepository.getGlobalFunnelTimingsRawFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, null)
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

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformance() {
        log.info("[REPORT] Template performance");
        return reportViewRepository.getTemplatePerformance();
    }

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformanceByCategory(String category) {
        log.info("[REPORT] Template performance by category {}", category);
        // The category is upper-cased before the query, so the argument must not be null here,
        // unlike in getTemplatePerformanceFiltered.
        return reportViewRepository.getTemplatePerformanceByCategory(category.toUpperCase());
    }

    @Override
    public Flux<AgentPerformanceDto> getAgentPerformance() {
        log.info("[REPORT] Agent performance");
        return reportViewRepository.getAgentPerformance();
    }

    @Override
    public Flux<TemplatePerformanceDto> getTemplatePerformanceFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String category, String canal, Boolean isScheduled) {
        log.info("[REPORT] Template performance filtered dept={} phone={} category={} canal={} isScheduled={} from {} to {}",
            departmentName, phoneNumber, category, canal, isScheduled, startDate, endDate);
        // A null category is passed on as null; any other value is upper-cased, matching
        // getTemplatePerformanceByCategory.
        return reportViewRepository.getTemplatePerformanceFiltered(startDate, endDate, departmentName, phoneNumber, category != null ? category.toUpperCase() : null, canal, isScheduled, null);
    }

    @Override
    public Flux<AgentPerformanceDto> getAgentPerformanceFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Agent performance filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
            departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        return reportViewRepository.getAgentPerformanceFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled, null);
    }

    @Override
    public Flux<DepartmentPerformanceDto> getDepartmentPerformanceFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String canal, Boolean isScheduled) {
        log.info("[REPORT] Phone performance filtered dept={} canal={} isScheduled={} from {} to {}",
            departmentName, canal, isScheduled, startDate, endDate);
        return reportViewRepository.getDepartmentPerformanceFiltered(startDate, endDate, departmentName, canal, isScheduled, null);
    }

    @Override
    public Flux<ErrorAnalysisDto> getTopErrors(int limit) {
        log.info("[REPORT] Top {} errors", limit);
        // The limit is passed to the repository without checks or bounds.
        return reportViewRepository.getTopErrors(limit);
    }

    @Override
    public Flux<ErrorAnalysisDto> getAllErrors() {
        log.info("[REPORT] All errors");
        return reportViewRepository.getAllErrors();
    }

    @Override
    public Flux<CampaignReportDto> getCampaignReport(LocalDateTime startDate,
                                                     LocalDateTime endDate,
                                                     String canal,
                                                     Boolean isScheduled) {
        log.info("[REPORT] Campaign report from {} to {} canal={} isScheduled={}", startDate, endDate, canal, isScheduled);
        // Each header triggers its own detail query. flatMap runs these concurrently, so reports
        // can arrive in a different order from the headers.
        return campaignRepository.getCampaignReportHeaders(startDate, endDate, canal, isScheduled)
                .flatMap(header -> campaignDetailRepository.findByCampaignId(header.getCampaignId())
                        .collectList()
                        .map(details -> buildCampaignReportDto(header, details)));
    }

    @Override
    public Flux<CampaignReportDto> getCampaignReportByPhone(LocalDateTime startDate,
                                                            LocalDateTime endDate,
                                                            String phoneNumber) {
        log.info("[REPORT] Campaign report by phone {} from {} to {}", phoneNumber, startDate, endDate);
        // Same fan-out as getCampaignReport, using headers selected by sender phone.
        return campaignRepository.getCampaignReportHeadersByPhone(startDate, endDate, phoneNumber)
                .flatMap(header -> campaignDetailRepository.findByCampaignId(header.getCampaignId())
                        .collectList()
                        .map(details -> buildCampaignReportDto(header, details)));
    }

    @Override
    public Mono<PhoneStatsDto> getPhoneStats(LocalDateTime startDate,
                                             LocalDateTime endDate,
                                             String phoneNumber) {
        log.info("[REPORT] Phone stats for {} from {} to {}", phoneNumber, startDate, endDate);

        // Mono.zip completes empty if either source is empty, so the totals default to a zero row.
        Mono<PhoneStatsTotalsRow> totalsMono = campaignRepository
                .getPhoneStatsTotals(startDate, endDate, phoneNumber)
                .defaultIfEmpty(new PhoneStatsTotalsRow(0L, 0L, 0L, 0L, 0L, 0L, 0L));

        // collectList emits an empty list when there are no daily rows, so this side always emits
        // a value.
        Mono<List<PhoneStatsDailyRow>> dailyMono = campaignRepository
                .getPhoneStatsDailyTrend(startDate, endDate, phoneNumber)
                .collectList();

        // zip subscribes to both queries together and builds the DTO only once both have emitted.
        return Mono.zip(totalsMono, dailyMono)
                .map(tuple -> buildPhoneStatsDto(phoneNumber, startDate, endDate, tuple.getT1(), tuple.getT2()));
    }

    @Override
    public Mono<DashboardGlobalKpiDto> getDashboardKpisFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] KPIs filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        // Same zero default and null-safe rate calculation as getDashboardKpis, applied to the
        // department and phone filtered query.
        return campaignRepository.getGlobalDashboardKpisFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled)
            .defaultIfEmpty(new DashboardGlobalKpiDto(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0.0, 0.0, 0.0))
            .map(kpis -> {
                safe(kpis);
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
    public Flux<DashboardTrafficMixDto> getDashboardTrafficMixFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Traffic Mix filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        // Same percentage-of-total logic as getDashboardTrafficMix. The full list is needed before
        // any share can be set.
        return campaignRepository.getDashboardTrafficMixFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled)
            .collectList()
            .flatMapMany(list -> {
                long totalTraffic = list.stream().mapToLong(m -> m.getCount() != null ? m.getCount() : 0L).sum();
                list.forEach(mix -> mix.setPercentage(
                    totalTraffic > 0 && mix.getCount() != null ? round((mix.getCount() * 100.0) / totalTraffic) : 0.0
                ));
                return Flux.fromIterable(list);
            });
    }

    @Override
    public Flux<DashboardTrendDto> getDashboardTrendFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Trend filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        return campaignRepository.getDashboardTrendFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled);
    }

    @Override
    public Flux<DailyStatsDto> getDailyStatsFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Daily stats filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        return campaignRepository.getDailyStatsFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled);
    }

    @Override
    public Mono<FunnelStatsDto> getGlobalFunnelFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Global funnel filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        // Uses CampaignRepository, which still returns a ReportViewRepository.FunnelRawRow. The
        // default row and the rate mapping below match getGlobalFunnel.
        return campaignRepository.getGlobalFunnelRawFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled)
            .defaultIfEmpty(new ReportViewRepository.FunnelRawRow(0L, 0L, 0L, 0L, 0L, 0L))
            .map(row -> {
                long total     = safe(row.getTotalMessages());
                long sent      = safe(row.getTotalSent());
                long delivered = safe(row.getTotalDelivered());
                long read      = safe(row.getTotalRead());
                long responded = safe(row.getTotalResponded());
                long failed    = safe(row.getTotalFailed());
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

    @Override
    public Flux<CampaignReportDto> getCampaignReportFiltered(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal, Boolean isScheduled) {
        log.info("[REPORT] Campaign report filtered dept={} phone={} canal={} isScheduled={} from {} to {}",
                departmentName, phoneNumber, canal, isScheduled, startDate, endDate);
        // Same per-header detail fan-out and unordered concurrent results as getCampaignReport.
        return campaignRepository.getCampaignReportHeadersFiltered(startDate, endDate, departmentName, phoneNumber, canal, isScheduled)
                .flatMap(header -> campaignDetailRepository.findByCampaignId(header.getCampaignId())
                        .collectList()
                        .map(details -> buildCampaignReportDto(header, details)));
    }

    @Override
    public Flux<HeatmapSlotDto> getHeatmap(LocalDateTime startDate, LocalDateTime endDate, String phoneNumber, String departmentName, String canal, Boolean isScheduled) {
        log.info("[REPORT] Heatmap from {} to {} phone={} dept={} canal={} isScheduled={}", startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        // Passes only the dates, phone and department to the slot query.
        return campaignDetailRepository.getHeatmapSlots(startDate, endDate, phoneNumber, departmentName)
                .map(slot -> {
                    // Heatmap rates divide by sent, not by a total, because each slot reports its
                    // own sent count. For example, 40 sent and 30 read give 75.0.
                    long sent = slot.getSent();
                    // With zero sent, the rates are left as the slot row carried them, which
                    // avoids dividing by zero.
                    if (sent > 0) {
                        slot.setReadRate(round((slot.getReadCount()      * 100.0) / sent));
                        slot.setResponseRate(round((slot.getRespondedCount() * 100.0) / sent));
                    }
                    return slot;
                });
    }

    @Override
    public Mono<byte[]> exportSends(LocalDateTime startDate, LocalDateTime endDate, String phoneNumber, String departmentName, String canal, Boolean isScheduled) {
        log.info("[REPORT] exportSends from {} to {} phone={} dept={} canal={} isScheduled={}", startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        // collectList holds every export row in memory. fromCallable defers the workbook build
        // until subscription, and subscribeOn moves that blocking build onto boundedElastic so it
        // does not occupy a reactive event-loop thread. No rows still yields a built workbook from
        // an empty list.
        return campaignDetailRepository.getSendsForExport(startDate, endDate, phoneNumber, departmentName)
                .collectList()
                .flatMap(rows -> Mono.fromCallable(() -> excelExportService.buildSendsExcel(rows))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    @Override
    public Flux<CategoryStatsDto> getCategoryStats(LocalDateTime startDate, LocalDateTime endDate, String phoneNumber, String departmentName, String canal, Boolean isScheduled) {
        log.info("[REPORT] getCategoryStats from {} to {} phone={} dept={} canal={} isScheduled={}", startDate, endDate, phoneNumber, departmentName, canal, isScheduled);
        // Passed through unchanged with only the dates, phone and department.
        return campaignDetailRepository.getCategoryStats(startDate, endDate, phoneNumber, departmentName);
    }

    @Override
    public Mono<byte[]> exportSendsByCampaign(Long campaignId) {
        log.info("[REPORT] exportSendsByCampaign campaignId={}", campaignId);
        // Same deferred, bounded-elastic workbook build as exportSends, using every row of one
        // campaign and the detail layout.
        return campaignDetailRepository.getSendsForExportByCampaign(campaignId)
                .collectList()
                .flatMap(rows -> Mono.fromCallable(() -> excelExportService.buildSendsDetailExcel(rows))
                        .subscribeOn(Schedulers.boundedElastic()));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  MATERIALIZED VIEW MANAGEMENT
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public Mono<Void> refreshAllMaterializedViews() {
        log.info("[REPORT] Refreshing all materialized views...");
        // then makes the refreshes run one at a time in this order, each starting only after the
        // previous one completes. An error stops the chain, so later views stay stale.
        return reportViewRepository.refreshDailyStats()
                .then(reportViewRepository.refreshTemplatePerformance())
                .then(reportViewRepository.refreshAgentPerformance())
                .then(reportViewRepository.refreshDepartmentPerformance())
                .then(reportViewRepository.refreshErrorAnalysis())
                .doOnSuccess(v -> log.info("[REPORT] All materialized views refreshed."))
                .doOnError(e -> log.error("[REPORT] Error refreshing materialized views: {}", e.getMessage()));
    }

    // ════════════════════════════════════════════════════════════════════════
    //  SCHEDULED ANALYTICS
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public Flux<ScheduledTimingInsightDto> getScheduledTimingInsights(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal) {
        log.info("[REPORT] Scheduled timing insights from {} to {} canal={}", startDate, endDate, canal);
        // Rates are taken over sent messages and are only set when something was sent. Otherwise
        // the row's own rate values remain.
        return reportViewRepository.getScheduledTimingInsights(startDate, endDate, departmentName, phoneNumber, canal)
            .map(insight -> {
                long sent = safe(insight.getTotalSent());
                if (sent > 0) {
                    insight.setReadRate(round((safe(insight.getTotalRead()) * 100.0) / sent));
                    insight.setResponseRate(round((safe(insight.getTotalResponded()) * 100.0) / sent));
                }
                return insight;
            });
    }

    @Override
    public Flux<ScheduledProjectionDto> getScheduledProjections(String departmentName, String phoneNumber, String canal) {
        log.info("[REPORT] Scheduled projections canal={}", canal);
        return reportViewRepository.getScheduledProjections(departmentName, phoneNumber, canal)
            .map(projection -> {
                // The load percentage divides pending messages by this fixed capacity. For
                // example, 25000 pending gives 25.0, and a backlog above the capacity yields more
                // than 100.
                long capacity = 100000;
                projection.setEstimatedLoadPercentage(round((safe(projection.getPendingMessages()) * 100.0) / capacity));
                return projection;
            });
    }

    @Override
    public Mono<ScheduledOperationalHealthDto> getScheduledOperationalHealth(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal) {
        log.info("[REPORT] Scheduled operational health from {} to {} canal={}", startDate, endDate, canal);
        // An empty query result stays empty here, because no default row is supplied.
        return reportViewRepository.getScheduledOperationalHealth(startDate, endDate, departmentName, phoneNumber, canal)
            .map(health -> {
                long total = safe(health.getTotalScheduled());
                // The cancellation rate is only computed when something was scheduled. For
                // example, 8 cancelled of 200 scheduled gives 4.0.
                if (total > 0) {
                    health.setCancellationRate(round((safe(health.getTotalCancelled()) * 100.0) / total));
                }
                // Whatever the row held, the modification count and rate are always overwritten
                // with zero.
                health.setTotalModified(0L);
                health.setModificationRate(0.0);
                return health;
            });
    }

    @Override
    public Flux<ScheduledRecurrenceFatigueDto> getScheduledRecurrenceFatigue(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal) {
        log.info("[REPORT] Scheduled recurrence fatigue from {} to {} canal={}", startDate, endDate, canal);
        // collectMultimap groups every row by series id into one in-memory map. Output follows the
        // map's iteration order, not the order of the query rows.
        return reportViewRepository.getScheduledRecurrenceFatigue(startDate, endDate, departmentName, phoneNumber, canal)
            .collectMultimap(ScheduledRecurrenceFatigueDto::getSeriesId)
            .flatMapMany(map -> {
                List<ScheduledRecurrenceFatigueDto> result = new ArrayList<>();
                map.forEach((seriesId, list) -> {
                    // The baseline is the occurrence numbered 1 in each series. If a series has
                    // none, first stays null and every item gets a fatigue of 0.0.
                    ScheduledRecurrenceFatigueDto first = list.stream()
                        .filter(i -> i.getOccurrenceNumber() == 1)
                        .findFirst()
                        .orElse(null);
                    
                    // Fatigue is the percentage drop in read rate from the first occurrence. For
                    // example, a base of 50.0 and a current of 40.0 give (50.0 - 40.0) * 100.0 /
                    // 50.0 = 20.0. A read rate above the base gives a negative index.
                    list.forEach(item -> {
                        // The reference comparison keeps the baseline itself at 0.0. A zero or
                        // null base read rate also gives 0.0, which avoids dividing by zero.
                        if (first != null && first != item) {
                            double base = first.getReadRate() != null ? first.getReadRate() : 0.0;
                            double current = item.getReadRate() != null ? item.getReadRate() : 0.0;
                            if (base > 0) {
                                item.setFatigueIndex(round(((base - current) * 100.0) / base));
                            } else {
                                item.setFatigueIndex(0.0);
                            }
                        } else {
                            item.setFatigueIndex(0.0);
                        }
                        result.add(item);
                    });
                });
                return Flux.fromIterable(result);
            });
    }

    @Override
    public Flux<ScheduledLeadTimeDto> getScheduledLeadTimeAnalysis(LocalDateTime startDate, LocalDateTime endDate, String departmentName, String phoneNumber, String canal) {
        log.info("[REPORT] Scheduled lead-time analysis from {} to {} canal={}", startDate, endDate, canal);
        return reportViewRepository.getScheduledLeadTimeAnalysis(startDate, endDate, departmentName, phoneNumber, canal)
            .map(item -> {
                // Null averages become 0.0 before rounding, so both fields are never null after
                // this map.
                item.setAvgReadRate(round(item.getAvgReadRate() != null ? item.getAvgReadRate() : 0.0));
                item.setAvgResponseRate(round(item.getAvgResponseRate() != null ? item.getAvgResponseRate() : 0.0));
                return item;
            });
    }

    // ════════════════════════════════════════════════════════════════════════
    //  CAMPAIGN REPORT BUILDER
    // ════════════════════════════════════════════════════════════════════════

    private CampaignReportDto buildCampaignReportDto(CampaignReportHeaderRow header, List<CampaignDetail> details) {
        // The summary counts come from the header aggregate, not from counting the detail list, so
        // the two are computed independently.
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
                        .build())
                .summary(CampaignReportSummaryDto.builder()
                        .total(header.getTotalMessages())
                        .sent(header.getSentCount())
                        .delivered(header.getDeliveredCount())
                        .read(header.getReadCount())
                        .responded(header.getRespondedCount())
                        .failed(header.getFailedCount())
                        .build())
                .details(details.stream()
                        .map(this::buildDetailDto)
                        .toList())
                .build();
    }

    /**
     * Maps one stored detail row to its report entry. The status is copied verbatim, and the
     * timeline carries all five event timestamps, null where an event did not happen.
     */
    private CampaignReportDetailDto buildDetailDto(CampaignDetail detail) {
        // The status comparison ignores case, so "failed" and "FAILED" both count as failures.
        boolean failed = "FAILED".equalsIgnoreCase(detail.getMessageStatus());
        CampaignReportErrorDto error = null;
        // An error block is attached only for a failed message that has an error code. Any other
        // detail gets a null error.
        if (failed && detail.getErrorCode() != null) {
            error = CampaignReportErrorDto.builder()
                    .code(detail.getErrorCode())
                    .description(detail.getErrorDescription())
                    .timestamp(detail.getFailedAt())
                    .build();
        }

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

    private PhoneStatsDto buildPhoneStatsDto(String phoneNumber,
                                             LocalDateTime from,
                                             LocalDateTime to,
                                             PhoneStatsTotalsRow row,
                                             List<PhoneStatsDailyRow> dailyRows) {
        // A null message total becomes zero. That zero then selects the 0.0 branch for both rates
        // and for every distribution percentage.
        long total = row.getTotalMessages() != null ? row.getTotalMessages() : 0L;
        PhoneStatsTotalsDto totals = PhoneStatsTotalsDto.builder()
                .campaigns(row.getTotalCampaigns())
                .messages(total)
                .sent(row.getSentCount())
                .delivered(row.getDeliveredCount())
                .read(row.getReadCount())
                .responded(row.getRespondedCount())
                .failed(row.getFailedCount())
                .deliveryRate(total > 0 ? round((row.getDeliveredCount() * 100.0) / total) : 0.0)
                .readRate(total > 0 ? round((row.getReadCount() * 100.0) / total) : 0.0)
                .build();

        // Daily rows keep the order the repository returned them in, and their counts are copied
        // without defaults.
        List<PhoneStatsDailyDto> dailyTrend = dailyRows.stream()
                .map(d -> PhoneStatsDailyDto.builder()
                        .date(d.getTrendDate())
                        .sent(d.getSentCount())
                        .delivered(d.getDeliveredCount())
                        .read(d.getReadCount())
                        .responded(d.getRespondedCount())
                        .failed(d.getFailedCount())
                        .build())
                .toList();

        // Always exactly five entries, in this fixed order, with a display label and a status
        // code. Each percentage is that count over total messages, so the five are independent and
        // need not add up to 100.
        List<PhoneStatsDistributionDto> distribution = new ArrayList<>();
        distribution.add(buildDistItem("Enviado", "SENT", row.getSentCount(), total));
        distribution.add(buildDistItem("Entregado", "DELIVERED", row.getDeliveredCount(), total));
        distribution.add(buildDistItem("Leído", "READ", row.getReadCount(), total));
        distribution.add(buildDistItem("Respondido", "RESPONDED", row.getRespondedCount(), total));
        distribution.add(buildDistItem("Fallido", "FAILED", row.getFailedCount(), total));

        return PhoneStatsDto.builder()
                .phoneNumber(phoneNumber)
                .from(from)
                .to(to)
                .totals(totals)
                .charts(PhoneStatsChartsDto.builder()
                        .dailyTrend(dailyTrend)
                        .statusDistribution(distribution)
                        .build())
                .build();
    }

    /**
     * Builds one distribution entry. A null count is reported as 0, and the percentage is 0.0 when
     * the total is zero.
     */
    private PhoneStatsDistributionDto buildDistItem(String label, String status, Long count, long total) {
        long safe = count != null ? count : 0L;
        return PhoneStatsDistributionDto.builder()
                .label(label)
                .status(status)
                .count(safe)
                .percentage(total > 0 ? round((safe * 100.0) / total) : 0.0)
                .build();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  HELPERS
    // ════════════════════════════════════════════════════════════════════════

    private double round(double value) {
        // Rounds to one decimal using Math.round. For example, 83.333 becomes 833.33, then 833,
        // then 83.3, and 12.25 becomes 12.3 because halves round up. For negatives, halves round
        // toward zero: -2.25 becomes -2.2.
        return Math.round(value * 10.0) / 10.0;
    }

    private double pct(long numerator, long denominator) {
        // Percentage of numerator over denominator, rounded to one decimal. A zero or negative
        // denominator returns 0.0 instead of dividing. For example, pct(3, 8) is 37.5.
        return denominator > 0 ? round((numerator * 100.0) / denominator) : 0.0;
    }

    private long safe(Long value) {
        // Null-safe unboxing used before arithmetic on nullable counts.
        return value != null ? value : 0L;
    }

    /**
     * Overload of safe that changes the DTO in place. Each of the eight count fields that is null
     * becomes 0L, and the rate fields are left untouched.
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
        if (seconds == null) return null;
        // Fractions of a second are dropped before formatting, so 59.9 becomes "59s".
        long secs = seconds.longValue();
        if (secs < 60) return secs + "s";
        // Under an hour shows minutes and seconds. For example, 125 seconds gives "2m 5s".
        if (secs < 3600) return (secs / 60) + "m " + (secs % 60) + "s";
        // An hour or more shows hours and minutes only, dropping seconds. For example, 3725
        // seconds gives "1h 2m".
        return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
    }
}
