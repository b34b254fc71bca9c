package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.service.services.CampaignStatusService;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * Implementación de {@link CampaignStatusService}.
 * Responsable de mantener actualizado el estado y los contadores de la campaña.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class CampaignStatusServiceImpl implements CampaignStatusService {

    private final CampaignRepository repository;

    /**
     * Incrementa el contador de mensajes enviados (SENT) para una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> incrementSentCount(Long campaignId) {
        // Both repository calls are subscribed together and neither waits for the other; if one
        // fails the returned Mono fails, but the other write may already have been applied, so the
        // two counters can drift apart.
        return Mono.when(
                repository.incrementMetadata(campaignId, "SENT"),
                repository.incrementSentCount(campaignId)
        ).doOnError(e -> log.error("❌ [STATUS-ERROR] Error incrementando SENT para campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Incrementa el contador de mensajes entregados (DELIVERED) para una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> incrementDeliveredCount(Long campaignId) {
        // Same pairing as for SENT: the metadata key and the column counter are raised
        // concurrently, with no ordering or rollback between them.
        return Mono.when(
                repository.incrementMetadata(campaignId, "DELIVERED"),
                repository.incrementDeliveredCount(campaignId)
        ).doOnError(e -> log.error("❌ [STATUS-ERROR] Error incrementando DELIVERED para campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Incrementa el contador de mensajes leídos (READ) para una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> incrementReadCount(Long campaignId) {
        // Same concurrent pairing as the other counters; an error is only logged here and still
        // propagates to the caller.
        return Mono.when(
                repository.incrementMetadata(campaignId, "READ"),
                repository.incrementReadCount(campaignId)
        ).doOnError(e -> log.error("❌ [STATUS-ERROR] Error incrementando READ para campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Incrementa el contador de respuestas recibidas (RESPONDED) para una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> incrementRespondedCount(Long campaignId) {
        // Same concurrent pairing; the metadata key string must match the one the repository
        // stores for responses.
        return Mono.when(
                repository.incrementMetadata(campaignId, "RESPONDED"),
                repository.incrementRespondedCount(campaignId)
        ).doOnError(e -> log.error("❌ [STATUS-ERROR] Error incrementando RESPONDED para campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Incrementa el contador de mensajes fallidos (FAILED) para una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> incrementFailedCount(Long campaignId) {
        // Same concurrent pairing; a failure in either call fails the whole Mono after the log
        // line is written.
        return Mono.when(
                repository.incrementMetadata(campaignId, "FAILED"),
                repository.incrementFailedCount(campaignId)
        ).doOnError(e -> log.error("❌ [STATUS-ERROR] Error incrementando FAILED para campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Actualiza el estado general de una campaña.
     *
     * @param campaignId Identificador de la campaña.
     * @param status Nuevo estado a establecer.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> updateStatus(Long campaignId, String status) {
        // If no campaign has this id, the flatMap never runs and the Mono completes empty, so the
        // success log still fires and no error is raised.
        return repository.findById(campaignId)
                .flatMap(campaign -> {
                    campaign.setStatus(status);
                    campaign.setUpdatedAt(LocalDateTime.now());
                    return repository.save(campaign);
                })
                .doOnSuccess(v -> log.info("🔄 [STATUS-UPDATE] Campaña {} cambiada a estado: {}", campaignId, status))
                .doOnError(e -> log.error("❌ [STATUS-ERROR] Error actualizando estado de campaña {}: {}", campaignId, e.getMessage()))
                .then();
    }

    /**
     * Calcula y actualiza el estado final de una campaña basado en los contadores actuales.
     *
     * @param campaignId Identificador de la campaña.
     * @return {@link Mono} vacío cuando la operación termina.
     */
    @Override
    public Mono<Void> updateFinalStatus(Long campaignId) {
        // As in updateStatus, a missing campaign completes empty without error and nothing is
        // saved.
        return repository.findById(campaignId)
                .flatMap(campaign -> {
                    // Null counters count as zero, so a campaign with no recorded sends or
                    // failures ends as SENT.
                    int sent = campaign.getSentCount() != null ? campaign.getSentCount().intValue() : 0;
                    int failed = campaign.getFailedCount() != null ? campaign.getFailedCount().intValue() : 0;
                    
                    String finalStatus;
                    // Only the sent and failed counters decide the result; delivered, read and
                    // responded never affect it. Examples: sent=0, failed=3 gives FAILED; sent=7,
                    // failed=3 gives PARTIALLY_SENT; sent=0, failed=0 gives SENT.
                    if (failed > 0 && sent == 0) {
                        finalStatus = "FAILED";
                    } else if (failed > 0) {
                        finalStatus = "PARTIALLY_SENT";
                    } else {
                        finalStatus = "SENT";
                    }

                    log.info("🏁 [STATUS-FINAL] Campaña {} → {} (sent={}, failed={})", campaignId, finalStatus, sent, failed);
                    
                    campaign.setStatus(finalStatus);
                    campaign.setUpdatedAt(LocalDateTime.now());
                    return repository.save(campaign);
                })
                .doOnError(e -> log.error("❌ [STATUS-ERROR] Error calculando estado final de campaña {}: {}", campaignId, e.getMessage()))
                .then();
    }
}
