/*
 * Declares two reactive calls: fetching a campaign context by recipient id and business phone, and
 * handling an external response notification together with the caller's user agent string.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.CampaignContextDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.ExternalResponseNotificationDto;

import reactor.core.publisher.Mono;

public interface ExternalCampaignService {
    Mono<CampaignContextDto> getCampaignContext(String recipientId, String businessPhone);

    Mono<CampaignDetailResponseDto> handleExternalResponse(ExternalResponseNotificationDto notification, String userAgent);
}
