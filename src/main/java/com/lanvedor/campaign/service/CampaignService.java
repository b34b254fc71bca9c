/*
 * Declares the read, report and export operations over sent campaign messages and their headers.
 * Every method returns a Mono. exportCampaigns is the exception in where its output goes: it
 * writes straight to the HTTP response and only signals completion.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignExportForm;
import com.lanvedor.campaign.data.CampaignSearchByConversationRequest;
import com.lanvedor.campaign.data.CampaignSearchMessageRequest;
import com.lanvedor.campaign.data.CampaignSearchRequest;
import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.dto.DailyCountDTO;
import com.lanvedor.campaign.dto.ErrorCampaignDetail;
import com.lanvedor.campaign.dto.ReportCampaignStatuses;
import com.lanvedor.campaign.dto.request.DateRequests;

import java.time.LocalDate;
import java.util.List;

import org.springframework.http.server.reactive.ServerHttpResponse;

import reactor.core.publisher.Mono;

public interface CampaignService {
    /**
     * Takes conversation ids and answers with the error details found for them.
     */
    Mono<List<ErrorCampaignDetail>> filterNumbersWithError(List<String> conversationIds);
    Mono<List<DailyCountDTO>> obtenerListaDeCompanasPorFecha(LocalDate startDate, LocalDate endDate);
    /**
     * Returns one page of campaign headers together with the paging totals.
     */
    Mono<PagedResponse<CampaignModelHeader>> getCampaignHeaders(CampaignSearchRequest req);
    Mono<PagedResponse<CampaignModelHeader>> getCampaignsByConversation(CampaignSearchByConversationRequest req);
    Mono<PagedResponse<CampaignModel>> findByCampaignHeaderId(CampaignSearchMessageRequest req);
    /**
     * The Mono<Void> completes once the export has been written to the response passed in.
     */
    Mono<Void> exportCampaigns(CampaignExportForm form, ServerHttpResponse response);
    Mono<List<ReportCampaignStatuses>> obtenerListaEstadisticasPorEstadoCampana(DateRequests request);
    Mono<String> getUserNameByConversationIdAndCanal(String conversationId, String canal);
    Mono<List<CampaignModel>> getAllCampaigns();
}
