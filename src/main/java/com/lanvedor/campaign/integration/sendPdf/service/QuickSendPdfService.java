/*
 * Defines PDF send operations (one recipient, bulk, bulk per media), each taking a PDF request DTO
 * and agent attributes and emitting the resulting Campaign.
 */
package com.lanvedor.campaign.integration.sendPdf.service;

import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickBulkSendPdfRequestDto;
import com.lanvedor.campaign.integration.sendPdf.dto.QuickSendPdfRequestDto;

import java.util.Map;

import reactor.core.publisher.Mono;

public interface QuickSendPdfService {
    Mono<Campaign> sendIndividual(QuickSendPdfRequestDto request, Map<String, Object> agentAttributes);

    Mono<Campaign> sendBulk(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes);

    Mono<Campaign> sendBulkPerMedia(QuickBulkSendPdfRequestDto request, Map<String, Object> agentAttributes);
}
