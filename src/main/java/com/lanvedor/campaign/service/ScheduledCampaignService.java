/*
 * Declares the operations on scheduled campaign records: creating them from requests, finding
 * those due, saving, grouping and listing them, updating them, and reading per-series history and
 * stats. The scheduler relies only on findPendingCampaigns and save to move each record through
 * its statuses and to store the next recurrence.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.AutomationCampaign.ACUpdate.ACUpdateScheduledCampaignRequest;
import com.lanvedor.campaign.data.ScheduledCampaignRequest;
import com.lanvedor.campaign.documents.ScheduledCampaignModel;
import com.lanvedor.campaign.dto.scheduled.PagedScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignResponseDTO;
import com.lanvedor.campaign.dto.scheduled.ScheduledCampaignStatsDTO;

import java.time.LocalDateTime;
import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ScheduledCampaignService {
    Mono<ScheduledCampaignResponseDTO> scheduleCampaign(ScheduledCampaignRequest request);
    /**
     * The scheduler calls this with the run's current time and processes every record it emits.
     */
    Flux<ScheduledCampaignModel> findPendingCampaigns(LocalDateTime now);
    /**
     * Used both to persist each status change and to insert the next instance of a recurring
     * series.
     */
    Mono<ScheduledCampaignModel> save(ScheduledCampaignModel campaign);
    
    // Listing methods
    Mono<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>> getGroupedCampaigns(LocalDateTime startDate, LocalDateTime endDate, String status, int page, int pageSize);
    Mono<Map<String, Object>> getCampaignDetail(String header, String status, int page, int pageSize);
    Flux<ScheduledCampaignResponseDTO> getRecurringCampaignsStats(LocalDateTime startDate, LocalDateTime endDate);
    /**
     * Changes the record with the given id using the fields of the update request.
     */
    Mono<ScheduledCampaignModel> updateScheduledCampaign(String id, ACUpdateScheduledCampaignRequest request);
    Mono<ScheduledCampaignModel> updateStatus(String id, String status);
    
    // Retrieval methods
    Mono<ScheduledCampaignModel> findById(String id);
    /**
     * Looks up a series by the seriesId that each recurring instance inherits.
     */
    Mono<ScheduledCampaignModel> getEditableCampaignBySeriesId(String seriesId);
    Mono<PagedScheduledCampaignResponseDTO<ScheduledCampaignResponseDTO>> getSeriesHistory(String seriesId, int page, int pageSize);
    Mono<ScheduledCampaignStatsDTO> getCampaignStats(String campaignId);
}
