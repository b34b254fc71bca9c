/*
 * Sends a list of WhatsApp template requests as one campaign. It saves a campaign header first,
 * then pushes the requests through a throttled reactive pipeline that calls the WhatsApp API once
 * per request. Every send that gets a response or an error from the API ends in a saved campaign
 * detail. An accepted send also writes a state row and refreshes cache relations keyed by message
 * id, conversation id and phone number, and the detail's status is then cached under its message
 * id. Failures inside a single request are logged and absorbed, so they do not fail the Mono
 * returned to the caller.
 */
package com.lanvedor.campaign.service.sender;

import com.lanvedor.campaign.cache.ClientCacheService;
import com.lanvedor.campaign.cache.MessageStateCacheService;
import com.lanvedor.campaign.cache.RelationCampaignHistory;
import com.lanvedor.campaign.cache.RelationCampaignStated;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ComponentWhatsapp;
import com.lanvedor.campaign.data.TemplateWhatsApp;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.entity.CampaignStated;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.TCampaignDetail;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignStatedRepository;
import com.lanvedor.campaign.repository.ClientRepository;
import com.lanvedor.campaign.service.BusinessPhoneService;
import com.lanvedor.campaign.service.CampaignService;
import com.lanvedor.campaign.utils.CampaignModelUtil;
import com.lanvedor.campaign.utils.ErrorParserUtil;
import com.lanvedor.campaign.utils.PhoneNumberUtil;
import com.lanvedor.campaign.utils.StatusUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
@Slf4j
@RequiredArgsConstructor
public class TemplateMessageSenderService {

    private final CampaignService campaignService;
    private final ApiWhatsAppService whatsAppService;

    /**
     * Holds the last known status per message id; sendMessages writes one entry for each request
     * that produced a detail.
     */
    private final MessageStateCacheService messageStateCacheService;

    /**
     * Cache relation from a WhatsApp message id to the id of the campaign detail saved for it,
     * written after each accepted send.
     */
    private final RelationCampaignStated relationCampaignStated;
    /**
     * Cache relation from a conversation id (the recipient number) to the id of the most recent
     * campaign detail for that conversation.
     */
    private final RelationCampaignHistory relationCampaignHistory;
    private final CampaignDetailRepository campaignDetailRepository;
    private final BusinessPhoneService businessPhoneService;

    private final CampaignStatedRepository campaignStatedRepository;

    /**
     * Maps a phone number to a client id, filled only for recipients that the client repository
     * can find.
     */
    private final ClientCacheService clientCacheService;
    private final ClientRepository clientRepository;

    /**
     * A null or empty list is rejected at once with a NOT_FOUND CustomException, before any lookup
     * or save. The header is built and saved only after findIdByPhoneId emits a value. If that
     * lookup completes empty, nothing is saved or sent and the returned Mono completes empty. The
     * saved header's generated id is what ties every detail row to this campaign.
     */
    public Mono<String> sendMessageFromTemplateListItem(List<WhatsAppTemplateRequest> listRequest, String userName) {
        // Validación inicial de la lista
        if (listRequest == null || listRequest.isEmpty()) {
            log.warn("La lista de plantillas está vacía, no se enviará ningún mensaje.");
            return Mono.error(new CustomException("La lista de plantillas está vacía, no se enviará ningún mensaje.", HttpStatus.NOT_FOUND));
        }

        return businessPhoneService.findIdByPhoneId()
                .doOnError(e -> log.error("Error al obtener el ID del teléfono de WhatsApp: {}", e.getMessage(), e))
                .flatMap(phoneId -> {
                    // Construir encabezado para la campaña
                    final TCampaign campaignHeader = CampaignModelUtil.buildCampaignHeader(listRequest, userName);
                    return campaignService.saveCampaignHeader(campaignHeader)
                            .flatMap(header -> sendMessages(listRequest, userName, header.getId()));
                });
    }

    /**
     * The result string is emitted only after every batch has drained, whatever the outcome of
     * each request, so it reports completion, not success.
     */
    private Mono<String> sendMessages(List<WhatsAppTemplateRequest> listRequest, String userName, Long campaignId) {
        log.info("Iniciando envío de {} mensajes para la campaña {} por el usuario {}",
                listRequest.size(), campaignId, userName);

        // Requests are grouped in batches of 30, and each batch is released 5 seconds after the
        // previous one. Batches are handled in order, but sends inside a batch run concurrently.
        return Flux.fromIterable(listRequest)
                // Agrupa los envíos en ventanas de 5 segundos, con un máximo de 30 mensajes por ventana.
                .buffer(30)
                .delayElements(Duration.ofSeconds(5))
                .flatMapSequential(batch -> Flux.fromIterable(batch)
                        .take(30)
                        .flatMap(request -> {
                            // delayElements also holds back the first batch. With 65 requests,
                            // batches of 30, 30 and 5 start at about 5, 10 and 15 seconds.
                            // sendMessageTemplateCartItem already turns API errors into a saved
                            // failed detail, so the response here may be either an accepted or a
                            // failed detail.
                            return sendMessageTemplateCartItem(request, userName, campaignId)
                                    .flatMap(response -> {
                                        String messageId = response.getMessageId();
                                        // A missing status is cached as StatusUtil.ST_UNKNOWN
                                        // instead of null.
                                        String status = response.getMessageStatus() != null
                                                ? response.getMessageStatus()
                                                : StatusUtil.ST_UNKNOWN;

                                        log.info("Mensaje enviado exitosamente a {}. messageId: {}, status: {}",
                                                request.getNumber(), messageId, status);
                                        log.debug("Guardando estado del mensaje en cache. messageId: {}, status: {}",
                                                messageId, status);

                                        log.info("request for stated: {}", request);


                                        CampaignStated c_stated = new CampaignStated();
                                        c_stated.setStateType(status);
                                        c_stated.setCampaignId(campaignId);



                                        // The status is stored under whatever message id the
                                        // accepted or failed detail carries.
                                        return messageStateCacheService.setState(messageId, status);
                                    })
                                    .onErrorResume(error -> {
                                        // Reached when saving the failed detail or caching the
                                        // state fails. Returning empty drops only this request, so
                                        // the rest of its batch and the later batches keep going.
                                        log.error("Error al enviar mensaje a {}: {}",
                                                request.getNumber(), error.getMessage(), error);
                                        return Mono.empty();
                                    });
                        }))
                .doOnError(error -> log.error("Error inesperado durante el envío masivo de mensajes: {}",
                        error.getMessage(), error))
                .doOnTerminate(() -> log.info("Finalizó el envío de mensajes para la campaña {}",
                        campaignId))
                .then(Mono.just("Finalizó el envío de mensajes"));
    }


    /**
     * On an API response, it saves an accepted detail with the extracted message id and then runs
     * four follow-up writes. On any error from the call, from that save or from the follow-up
     * writes, it saves a failed detail with the parsed error text instead. If the API Mono
     * completes empty, nothing is saved and the result is empty. The returned Mono errors only
     * when the failed-detail save itself fails.
     */
    private Mono<TCampaignDetail> sendMessageTemplateCartItem(
            WhatsAppTemplateRequest request,
            String userName,
            Long campaignHeaderId) {

        final WhatsAppCampaignModel campaign = buildCampaign(request);
        // The recipient number taken from the built model serves as the conversation id for both
        // kinds of detail and as the key of the history relation.
        final String conversationId = campaign.getTo();

        return whatsAppService.sendMessageTemplate(campaign)
                .flatMap(response -> {
                    log.info("✅ WhatsApp API response: {}", response);

                    final String messageId = CampaignModelUtil.extractMessageId(response);
                    final TCampaignDetail successDetail = CampaignModelUtil.buildAceptedCampaignModelDetail(
                            conversationId,
                            request.getTemplate(),
                            campaignHeaderId,
                            messageId);

                    // The accepted detail is saved first because its generated id and stored
                    // fields feed every write that follows.
                    return campaignDetailRepository.save(successDetail)
                            .flatMap(savedDetail -> {
                                log.info("💾 Campaign detail saved: {}", savedDetail);

                                // Guardar estado campaña stated
                                CampaignStated state = new CampaignStated();
                                state.setStateType(savedDetail.getMessageStatus());
                                // The state row's campaign id here is the saved detail's own id,
                                // not the campaign header id.
                                state.setCampaignId(savedDetail.getId());
                                Mono<Void> saveStateMono = campaignStatedRepository.save(state)
                                        .doOnSuccess(s -> log.info("📥 Campaign state saved: {}", s))
                                        .then();

                                // Relación MessageId - CampaignDetailId
                                Mono<Boolean> setStateRelationMono = relationCampaignStated.setData(
                                        savedDetail.getMessageId(),
                                        String.valueOf(savedDetail.getId()));

                                // Relación ConversationId - CampaignDetailId (historial)
                                Mono<Void> historyRelationMono = relationCampaignHistory.exists(savedDetail.getConversationId())
                                        .flatMap(exists -> {
                                            // If conversation C already maps to detail 40 and this
                                            // send saved detail 57, the key is deleted and
                                            // rewritten to 57; otherwise it is simply set. Either
                                            // way the key ends up pointing at the latest send.
                                            if (!exists) {
                                                return relationCampaignHistory.setData(
                                                        savedDetail.getConversationId(),
                                                        String.valueOf(savedDetail.getId()));
                                            } else {
                                                return relationCampaignHistory.delete(savedDetail.getConversationId())
                                                        .then(relationCampaignHistory.setData(
                                                                savedDetail.getConversationId(),
                                                                String.valueOf(savedDetail.getId())));
                                            }
                                        }).then();

                                // Cachear cliente
                                Mono<Boolean> cacheClientMono = clientRepository
                                        .findByNumberphone(savedDetail.getConversationId())
                                        .flatMap(client -> {
                                            log.info("📦 Caching client: {}", client.getNumberphone());
                                            return clientCacheService.setData(client.getNumberphone(), String.valueOf(client.getId()));
                                        })
                                        .onErrorResume(cacheError -> {
                                            // Only the client cache step absorbs its own errors. A
                                            // failure in the state save or in either relation
                                            // reaches the outer onErrorResume, which then saves a
                                            // failed detail for this request as well. A recipient
                                            // with no client record just leaves this Mono empty.
                                            log.warn("⚠️ Error caching client: {}", cacheError.getMessage());
                                            return Mono.empty();
                                        });

                                // Mono.when subscribes to all four writes at once and waits for
                                // every one; only then is the saved accepted detail emitted.
                                return Mono.when(saveStateMono, setStateRelationMono, historyRelationMono, cacheClientMono)
                                        .thenReturn(savedDetail);
                            });
                })
                .onErrorResume(error -> {
                    // The parsed text is what gets stored on the failed detail.
                    String errorMessage = ErrorParserUtil.extractErrorMessage(error);
                    log.error("❌ Error in sendMessageTemplateCartItem: {}", errorMessage);

                    final TCampaignDetail failedDetail = CampaignModelUtil.buildFailedCampaignModelDetail(
                            conversationId,
                            request.getTemplate(),
                            errorMessage,
                            campaignHeaderId);

                    // If this save fails too, the error leaves the method and is absorbed by the
                    // per-request handler in sendMessages.
                    return campaignDetailRepository.save(failedDetail)
                            .doOnSuccess(fail -> log.info("🚫 Failed campaign detail saved: {}", fail));
                });
    }



    /**
     * Components are added in a fixed order: header, then body, then buttons. A generator call
     * that returns null simply drops its component. A button list that is non-null but empty is
     * also skipped, so a template with only a body yields one component.
     */
    private WhatsAppCampaignModel buildCampaign(WhatsAppTemplateRequest request) {

        ArrayList<ComponentWhatsapp> components = new ArrayList<>();

        Optional.ofNullable(request.generarHeaderComponent(request.getHeader()))
                .ifPresent(components::add);

        Optional.ofNullable(request.generarBodyComponent(request.getBody()))
                .ifPresent(components::add);

        Optional.ofNullable(request.generarButtonComponents(request.getButtons()))
                .filter(buttons -> !buttons.isEmpty())
                .ifPresent(components::addAll);


        TemplateWhatsApp template = new TemplateWhatsApp(
                request.getTemplateName(),
                components,
                request.getLanguage()
        );

        // Número de teléfono
        String phoneNumber = PhoneNumberUtil.validatePhoneNumber(request.getNumber());

        // Construir modelo final
        return new WhatsAppCampaignModel(phoneNumber, template);
    }


}
