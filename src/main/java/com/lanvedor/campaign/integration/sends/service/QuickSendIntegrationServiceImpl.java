/*
 * Adapts quick-send requests to QuickSendService, passing the channel read from the request's
 * canal field. Individual sends are delegated whole. Bulk sends return as soon as the campaign is
 * saved, and the actual sending runs detached on the boundedElastic scheduler.
 */
package com.lanvedor.campaign.integration.sends.service;

import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.service.services.QuickSendService;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

@Slf4j
@Service
@RequiredArgsConstructor
public class QuickSendIntegrationServiceImpl implements QuickSendIntegrationService {

    private final QuickSendService quickSendService;

    @Override
    public Mono<Campaign> sendIndividual(QuickIndividualSendDto request,
                                         Map<String, Object> agentAttributes) {
        // Returns the service's Mono unchanged; nothing runs until the caller subscribes.
        return quickSendService.sendIndividual(request, agentAttributes, request.getCanal());
    }

    @Override
    public Mono<Campaign> sendBulk(QuickBulkSendDto request,
                                   Map<String, Object> agentAttributes) {
        // La campaña se guarda y se devuelve; el envío masivo corre en segundo plano
        return quickSendService.prepareAndSaveBulk(request, agentAttributes, request.getCanal())
                .doOnSuccess(saved -> {
                    // The inner subscribe is independent of the returned Mono. The caller gets the
                    // saved campaign before sending finishes, and a bulk failure is only logged,
                    // never returned. doOnSuccess also fires with null on empty completion, so
                    // this relies on prepareAndSaveBulk emitting a campaign.
                    quickSendService.executeBulk(saved.getId())
                            .subscribeOn(Schedulers.boundedElastic())
                            .doOnError(e -> log.error(
                                    "❌ [INTEGRATION] Error ejecutando bulk en background campaignId={}: {}",
                                    saved.getId(), e.getMessage()))
                            .subscribe();
                });
    }

    @Override
    public Mono<Campaign> sendBulkPerMedia(QuickBulkSendDto request,
                                           Map<String, Object> agentAttributes) {
        // Follows exactly the same path as sendBulk.
        return sendBulk(request, agentAttributes);
    }
}
