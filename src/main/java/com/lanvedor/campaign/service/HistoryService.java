/*
 * Declares two paged queries, each taking a page, a page size, a sort string and a filter: one
 * over clients and one over history-message report rows.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.PagedResponse;
import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.entity.VwReportHistoryMessage;

import reactor.core.publisher.Mono;

public interface HistoryService {

    Mono<PagedResponse<Client>> getHistoryConversations(int page, int size, String sort, String filter);

    Mono<PagedResponse<VwReportHistoryMessage>> getCampaigReportHistoryMessage(int page, int size, String sort, String filter);
}
