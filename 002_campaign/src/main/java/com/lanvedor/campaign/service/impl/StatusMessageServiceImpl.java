/*
 * Applies a status-callback payload to stored campaign detail rows. The nested entries, changes
 * and statuses are flattened into one stream of statuses. Each status proceeds only if
 * MessageStateCacheService reports its message ID as known. The detail row with that message ID
 * then gets the new status and error text and is saved. The reply is 200 OK once the stream
 * completes; an error from any save ends the stream and is returned instead.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.cache.MessageStateCacheService;
import com.lanvedor.campaign.data.StatusMessageRequest;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.service.StatusMessageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class StatusMessageServiceImpl implements StatusMessageService {

    private static final Logger log = LoggerFactory.getLogger(StatusMessageServiceImpl.class);

    private final CampaignDetailRepository campaignDetailRepository;

    private final MessageStateCacheService messageStateCacheService;
    @Override
    public Mono<ResponseEntity<Void>> updateStatusMessage(StatusMessageRequest statusMessageRequest) {
        log.info("Iniciando actualización de estados de mensajes. Total de entradas: {}", statusMessageRequest.getEntry().size());

        return Flux.fromIterable(statusMessageRequest.getEntry())
                .flatMap(entry -> Flux.fromIterable(entry.getChanges()))
                .filter(change -> change.getValue().getStatuses() != null)
                .flatMap(change -> Flux.fromIterable(change.getValue().getStatuses()))
                .flatMap(status -> {
                    String messageId = status.getId();
                    String messageStatus = status.getStatus();

                    log.info("Procesando estado para messageId: {}, nuevo estado: {}", messageId, messageStatus);

                    return messageStateCacheService.exists(messageId)
                            .doOnNext(exists -> {
                                if (exists)
                                    log.info("El messageId: {} existe en Redis", messageId);
                                else
                                    log.warn("El messageId: {} NO existe en Redis", messageId);
                            })
                            .filter(Boolean::booleanValue)
                            .flatMap(exists ->
                                    campaignDetailRepository.findByMessageId(messageId)
                                            .flatMap(data -> {
                                                data.setMessageStatus(messageStatus);

                                                // Only the first error's message is stored.
                                                // Otherwise the field is set to an empty string, so
                                                // an error text from an earlier status is cleared.
                                                if (status.getErrors() != null && !status.getErrors().isEmpty()) {
                                                    String errorMessage = status.getErrors().get(0).getMessage();
                                                    data.setMessageError(errorMessage);
                                                    log.warn("Se detectó error en el mensaje {}: {}", messageId, errorMessage);
                                                } else {
                                                    data.setMessageError("");
                                                }

                                                log.debug("Actualizando estado del mensaje en base de datos. messageId: {}, status: {}", messageId, messageStatus);

                                                return campaignDetailRepository.save(data)
                                                        .doOnSuccess(updated -> log.info("Estado actualizado exitosamente para messageId: {}", messageId));
                                            })
                                            .doOnError(e -> log.error("Error al actualizar estado del mensaje {}: {}", messageId, e.getMessage(), e))
                            );
                })
                .doOnComplete(() -> log.info("Finalizó la actualización de estados de mensajes."))
                .doOnError(error -> log.error("Error inesperado en el flujo de actualización de mensajes: {}", error.getMessage(), error))
                .then(Mono.just(ResponseEntity.ok().build()));
    }

    public StatusMessageServiceImpl(final CampaignDetailRepository campaignDetailRepository,
                                    final MessageStateCacheService messageStateCacheService) {
        this.campaignDetailRepository = campaignDetailRepository;
        this.messageStateCacheService = messageStateCacheService;
    }
}
