/*
 * Defines scheduled (programmed) individual and bulk sends that take a programmed-send DTO plus
 * agent attributes and emit a CampaignResponseDto.
 */
package com.lanvedor.campaign.integration.programing.service;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;

import java.util.Map;

import reactor.core.publisher.Mono;

public interface QuickSendProgramingService {
    Mono<CampaignResponseDto> sendIndividual(ProgrammedIndividualSendDto request, Map<String, Object> agentAttributes);
    Mono<CampaignResponseDto> sendBulk(ProgrammedBulkSendDto request, Map<String, Object> agentAttributes);
    Mono<CampaignResponseDto> sendBulkPerMedia(ProgrammedBulkSendDto request, Map<String, Object> agentAttributes);
}
