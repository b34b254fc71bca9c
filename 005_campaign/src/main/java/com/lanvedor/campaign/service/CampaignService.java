/*
 * Declares the reactive campaign operations: saving a campaign header, a paged status report by
 * creation date, error details for a set of conversation ids, per-day counts across a date range,
 * per-status counts, and a CSV export. Every method returns a Mono. In the implementation shown,
 * invalid arguments throw when the method is called rather than being emitted as Mono errors.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.VwReportCampaignStated;

import java.time.LocalDate;
import java.util.List;

import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public interface CampaignService {
    Mono<TCampaign> saveCampaignHeader(TCampaign headerCamapaign);

    Mono<PagedResponse<VwReportCampaignStated>> getCampaigReportStated(CampaignSearchRequest request);

    Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds);

    Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin);

    /**
     * The implementation sets attachment headers on response first, then streams the CSV rows into
     * it. The returned Mono completes when the body has been written.
     */
    Mono<Void> exportCampaigns(CampaignExportForm form, ServerHttpResponse response);

    Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request);
}
