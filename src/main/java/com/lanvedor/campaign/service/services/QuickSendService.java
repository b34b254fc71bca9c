/*
 * Declares immediate sends that return the Campaign entity. Bulk sending is also split into two
 * calls: one prepares and saves a campaign, and the other executes a campaign by its Long id.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;

import java.util.Map;

import reactor.core.publisher.Mono;

public interface QuickSendService {
    Mono<Campaign> sendIndividual(QuickIndividualSendDto dto, Map<String, Object> authAttributes, String userAgent);
    Mono<Campaign> sendBulk(QuickBulkSendDto dto, Map<String, Object> authAttributes, String userAgent);
    
    Mono<Campaign> prepareAndSaveBulk(QuickBulkSendDto dto, Map<String, Object> authAttributes, String userAgent);
    Mono<Void> executeBulk(Long campaignId);
}
