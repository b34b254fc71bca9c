/*
 * Applies delivery status callbacks to stored campaign messages. The request is flattened from
 * entries to changes to individual statuses. A status is applied only when its message id is
 * present in the message-state cache and a campaign record with that id exists. In that case the
 * record's status and error text are overwritten and saved. Statuses run concurrently through
 * flatMap, so their order is not kept, and the reply is an empty 200 once all of them finish.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.cache.MessageStateCacheService;
import com.lanvedor.campaign.data.StatusMessageRequest;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.service.StatusMessageService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class StatusMessageServiceImpl implements StatusMessageService {
    private final CampaignMessageDAO campaignMessageDAO;
    private final MessageStateCacheService messageStateCacheService;

    @Override
    public Mono<ResponseEntity<Void>> updateStatusMessage(StatusMessageRequest request) {
        // getEntry() is dereferenced here, so a request without an entry list fails before any
        // status is processed.
        log.info("Iniciando actualización de estados de mensajes. Total de entradas: {}", request.getEntry().size());
        return Flux.fromIterable(request.getEntry())
                .flatMap(entry -> Flux.fromIterable(entry.getChanges()))
                .filter(change -> change.getValue().getStatuses() != null)
                .flatMap(change -> Flux.fromIterable(change.getValue().getStatuses()))
                .flatMap(status -> {
                    String messageId = status.getId();
                    String messageStatus = status.getStatus();
                    log.info("Procesando estado para messageId: {}, nuevo estado: {}", messageId, messageStatus);
                    return messageStateCacheService.exists(messageId)
                            .doOnNext(exists -> {
                                if (exists) {
                                    log.info("El messageId: {} existe en Redis", messageId);
                                } else {
                                    log.warn("El messageId: {} NO existe en Redis", messageId);
                                }
                            })
                            .filter(Boolean::booleanValue)
                            .flatMap(exists -> campaignMessageDAO.findByMessageId(messageId)
                                    .flatMap(data -> {
                                        data.setMessageStatus(messageStatus);
                                        // Only the first error's message is kept. A status without
                                        // errors resets the field to an empty string, so a later
                                        // success after a failure clears the old error text.
                                        if (status.getErrors() != null && !status.getErrors().isEmpty()) {
                                            String errorMessage = status.getErrors().get(0).getMessage();
                                            data.setMessageError(errorMessage);
                                            log.warn("Se detectó error en el mensaje {}: {}", messageId, errorMessage);
                                        } else {
                                            data.setMessageError("");
                                        }
                                        log.debug("Actualizando estado del mensaje en base de datos. messageId: {}, status: {}", messageId, messageStatus);
                                        // doOnError below only logs. The error still propagates,
                                        // ending the whole flux, so the returned Mono errors
                                        // instead of emitting the 200 response.
                                        return campaignMessageDAO.save(data)
                                                .doOnSuccess(updated -> log.info("Estado actualizado exitosamente para messageId: {}", messageId));
                                    }).doOnError(e -> log.error("Error al actualizar estado del mensaje {}: {}", messageId, e.getMessage(), e))

                            );
                })
                .doOnComplete(() -> log.info("Finalizó la actualización de estados de mensajes."))
                .doOnError(error -> log.error("Error inesperado en el flujo de actualización de mensajes: {}", error.getMessage(), error))
                .then(Mono.just(ResponseEntity.ok().build()));
    }
}
