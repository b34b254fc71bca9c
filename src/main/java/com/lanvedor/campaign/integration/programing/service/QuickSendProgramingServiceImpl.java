/*
 * Forwards each programmed-send request straight to ProgrammedSendService, passing the request's
 * own canal as the channel argument. No validation or DTO mapping happens here, so rules on the
 * request are whatever ProgrammedSendService enforces. The bulk and per-media bulk paths issue the
 * identical createBulkProgrammed call and therefore behave the same.
 */
package com.lanvedor.campaign.integration.programing.service;

import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.service.services.ProgrammedSendService;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class QuickSendProgramingServiceImpl implements QuickSendProgramingService {

    private final ProgrammedSendService programmedSendService;

    @Override
    public Mono<CampaignResponseDto> sendIndividual(ProgrammedIndividualSendDto request, Map<String, Object> agentAttributes) {
        // The channel is read from the request and passed again as a separate argument, so the
        // service receives it both inside the DTO and alongside it.
        return programmedSendService.createIndividualProgrammed(request, agentAttributes, request.getCanal());
    }

    @Override
    public Mono<CampaignResponseDto> sendBulk(ProgrammedBulkSendDto request, Map<String, Object> agentAttributes) {
        return programmedSendService.createBulkProgrammed(request, agentAttributes, request.getCanal());
    }

    /**
     * Crea la campaña bulk igual que sendBulk.
     */
    @Override
    public Mono<CampaignResponseDto> sendBulkPerMedia(ProgrammedBulkSendDto request, Map<String, Object> agentAttributes) {
        return programmedSendService.createBulkProgrammed(request, agentAttributes, request.getCanal());
    }
}
