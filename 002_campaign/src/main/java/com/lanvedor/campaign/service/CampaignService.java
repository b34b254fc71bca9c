/*
 * Declares the reactive operations on campaigns. They save a campaign header and page through
 * headers and their detail rows. They return detail rows with errors for given conversation IDs,
 * daily counts and per-status statistics over a date range, and a CSV export. Every result is a
 * Mono, so no work happens until a caller subscribes.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchMessageRequest;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.TCampaignDetail;

import java.time.LocalDate;
import java.util.List;

import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public interface CampaignService {

    Mono<TCampaign> saveCampaignHeader(TCampaign headerCamapaign);
    Mono<PagedResponse<TCampaign>> getCampaignHeaders(CampaignSearchRequest request );
    Mono<PagedResponse<TCampaignDetail>> findByCampaignHeaderId(CampaignSearchMessageRequest campaignRequest);
    Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds);
    Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate inicio, LocalDate fin);
    /**
     * The response is passed in so that the implementation can set headers and write the file body
     * itself. The returned Mono only signals when writing is done.
     */
    Mono<Void> exportCampaigns(CampaignExportForm form, ServerHttpResponse response);
    Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request);
}
