/*
 * Sends a list of template messages as one campaign and records one detail row per recipient. The
 * public entry rejects a null or empty list, waits for the business phone lookup, saves a campaign
 * header built from the whole list, and passes the header id to sendMessages. sendMessages sends
 * the requests in timed batches. For each result it writes the message status into the cache under
 * its message id. sendMessageTemplateCartItem builds the API payload with buildCampaign, calls the
 * WhatsApp API, and saves an accepted or failed detail row, whichever applies.
 */
package com.lanvedor.campaign.service.sender;

import com.lanvedor.campaign.cache.MessageStateCacheService;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ComponentWhatsapp;
import com.lanvedor.campaign.data.TemplateWhatsApp;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.entity.TCampaign;
import com.lanvedor.campaign.entity.TCampaignDetail;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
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

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@AllArgsConstructor
public class TemplateMessageSenderService {

    private final CampaignService campaignService;
    private final ApiWhatsAppService whatsAppService;
    private final MessageStateCacheService messageStateCacheService;
    private final CampaignDetailRepository campaignDetailRepository;
    private final BusinessPhoneService businessPhoneService;

    public Mono<String> sendMessageFromTemplateListItem(List<WhatsAppTemplateRequest> listRequest, String userName) {
        if (listRequest == null || listRequest.isEmpty()) {
            log.warn("La lista de plantillas está vacía, no se enviará ningún mensaje.");
            return Mono.error(new CustomException("La lista de plantillas está vacía, no se enviará ningún mensaje.", HttpStatus.NOT_FOUND));
        }

        // The phone lookup must emit a value before the header is saved. If it completes empty,
        // flatMap never runs, no header is stored, and the returned Mono completes empty instead
        // of with the final message. Its errors are logged and passed on unchanged.
        return businessPhoneService.findIdByPhoneId()
                .doOnError(e -> log.error("Error al obtener el ID del teléfono de WhatsApp: {}", e.getMessage(), e))
                .flatMap(phoneId -> {
                    // The header is built from the full request list before any message is sent,
                    // so it exists even if every send later fails.
                    TCampaign campaignHeader = CampaignModelUtil.buildCampaignHeader(listRequest, userName);
                    return campaignService.saveCampaignHeader(campaignHeader)
                            .flatMap(header -> sendMessages(listRequest, userName, header.getId()));
                });
    }

    /**
     * buffer(30) groups the requests, and delayElements holds each group for 5 seconds, the first
     * group included. For 65 requests, groups of 30, 30 and 5 are released at about 5, 10 and 15
     * seconds. flatMapSequential subscribes to each group as it arrives, so a slow group can still
     * be running when the next one starts. Within a group, flatMap sends all requests
     * concurrently.
     */
    private Mono<String> sendMessages(List<WhatsAppTemplateRequest> listRequest, String userName, Long campaignId) {
        log.info("Iniciando envío de {} mensajes para la campaña {} por el usuario {}", listRequest.size(), campaignId, userName);

        // Lotes de 30 mensajes, uno cada 5 segundos
        return Flux.fromIterable(listRequest)
                .buffer(30)
                .delayElements(Duration.ofSeconds(5))
                .flatMapSequential(
                        batch -> Flux.fromIterable(batch)
                                .flatMap(request -> sendMessageTemplateCartItem(request, userName, campaignId)
                                        .flatMap(response -> {
                                            // The message id comes from the saved detail row. A
                                            // status missing from that row is cached as
                                            // StatusUtil.ST_UNKNOWN.
                                            String messageId = response.getMessageId();
                                            String status = response.getMessageStatus() != null
                                                    ? response.getMessageStatus()
                                                    : StatusUtil.ST_UNKNOWN;

                                            log.info("Mensaje enviado exitosamente a {}. messageId: {}, status: {}", request.getNumber(), messageId, status);
                                            log.debug("Guardando estado del mensaje en cache. messageId: {}, status: {}", messageId, status);
                                            return messageStateCacheService.setState(messageId, status).then();
                                        })
                                        .onErrorResume(error -> {
                                            log.error("Error al enviar mensaje a {}: {}", request.getNumber(), error.getMessage(), error);
                                            return Mono.empty();
                                        })
                                )
                )
                .doOnError(error -> log.error("Error inesperado durante el envío masivo de mensajes: {}", error.getMessage(), error))
                .doOnTerminate(() -> log.info("Finalizó el envío de mensajes para la campaña {}", campaignId))
                .then(Mono.just("Finalizó el envío de mensajes"));
    }


    /**
     * buildCampaign runs as soon as this method is called, before the returned Mono is subscribed.
     * An exception it throws is therefore not handled by the onErrorResume below.
     */
    private Mono<TCampaignDetail> sendMessageTemplateCartItem(WhatsAppTemplateRequest request, String userName, Long campaignHeaderId) {
        WhatsAppCampaignModel campaign = buildCampaign(request);
        String conversationId = campaign.getTo();

        return whatsAppService.sendMessageTemplate(campaign)
                .flatMap(response -> {
                    log.info("Response from WhatsApp API: {}", response);

                    // The message id is read from the raw API response and stored with the
                    // accepted detail, which links later status updates to this row.
                    String messageId = CampaignModelUtil.extractMessageId(response);
                    TCampaignDetail campaignSuccessDetail = CampaignModelUtil.buildAceptedCampaignModelDetail(
                            conversationId, request.getTemplate(), campaignHeaderId, messageId
                    );

                    return campaignDetailRepository.save(campaignSuccessDetail)
                            .doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
                })
                .onErrorResume(e -> {
                    String fullError = ErrorParserUtil.extractErrorMessage(e);
                    TCampaignDetail camapaignDetail = CampaignModelUtil.buildFailedCampaignModelDetail(
                            conversationId, request.getTemplate(), fullError, campaignHeaderId
                    );
                    return campaignDetailRepository.save(camapaignDetail);
                });
    }


    /**
     * Components are added in a fixed order: header, body, then buttons. A null header or body and
     * a null or empty button list are left out, so a template with only a body sends a single
     * component.
     */
    private WhatsAppCampaignModel buildCampaign(WhatsAppTemplateRequest request) {
        ArrayList<ComponentWhatsapp> components = new ArrayList<>();

        // Header (si existe)
        Optional.ofNullable(request.generarHeaderComponent(request.getHeader()))
                .ifPresent(components::add);

        // Body (si existe)
        Optional.ofNullable(request.generarBodyComponent(request.getBody()))
                .ifPresent(components::add);

        // Buttons (si existen)
        Optional.ofNullable(request.generarButtonComponents(request.getButtons()))
                .filter(buttons -> !buttons.isEmpty())
                .ifPresent(components::addAll);

        // Template
        TemplateWhatsApp template = new TemplateWhatsApp(
                request.getTemplateName(),
                components,
                request.getLanguage()
        );

        // Validación de número
        String phoneNumber = PhoneNumberUtil.validatePhoneNumber(request.getNumber());

        // The recipient is the number returned by PhoneNumberUtil.validatePhoneNumber, not the raw
        // request number.
        return new WhatsAppCampaignModel(phoneNumber, template);
    }

}
