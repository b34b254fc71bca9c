/*
 * Declares creation of scheduled sends, individual and bulk; each takes its request DTO, a map of
 * auth attributes and the caller's user agent, and yields a CampaignResponseDto.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;

import java.util.Map;

import reactor.core.publisher.Mono;

public interface ProgrammedSendService {
    Mono<CampaignResponseDto> createIndividualProgrammed(ProgrammedIndividualSendDto request, Map<String, Object> authAttributes, String userAgent);
    Mono<CampaignResponseDto> createBulkProgrammed(ProgrammedBulkSendDto request, Map<String, Object> authAttributes, String userAgent);
}
