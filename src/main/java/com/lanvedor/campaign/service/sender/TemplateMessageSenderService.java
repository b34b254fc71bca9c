/*
 * Sends a WhatsApp template campaign to a list of recipients and records the outcome of each send.
 * A campaign header is saved first, and its id is passed down to every per-recipient record. The
 * list is then sent in sequential batches of 20, with the requests inside a batch running
 * concurrently. For each recipient the template is built and sent through the WhatsApp API, then
 * the conversation state and history are updated; on failure a failed campaign record is saved
 * instead. The resulting message id and status are then cached, and per-recipient errors are
 * logged and dropped so the rest of the campaign keeps going.
 */
package com.lanvedor.campaign.service.sender;

import com.lanvedor.campaign.cache.MessageStateCacheService;
import com.lanvedor.campaign.client.whatsapp.service.ApiWhatsAppService;
import com.lanvedor.campaign.data.ComponentWhatsapp;
import com.lanvedor.campaign.data.TemplateWhatsApp;
import com.lanvedor.campaign.data.WhatsAppCampaignModel;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.CampaignModelHeader;
import com.lanvedor.campaign.documents.HistoryConversationItem;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.repository.service.CampaignModelHeaderDAO;
import com.lanvedor.campaign.service.HistoryConversationItemService;
import com.lanvedor.campaign.service.StateConversationService;
import com.lanvedor.campaign.utils.CampaignModelUtil;
import com.lanvedor.campaign.utils.CanalMapper;
import com.lanvedor.campaign.utils.ErrorParserUtil;
import com.lanvedor.campaign.utils.PhoneNumberUtil;
import com.lanvedor.campaign.utils.StatusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class TemplateMessageSenderService {
    private static final Logger log = LoggerFactory.getLogger(TemplateMessageSenderService.class);
    private final ApiWhatsAppService whatsAppService;
    private final MessageStateCacheService messageStateCacheService;
    private final CampaignModelHeaderDAO campaignModelHeaderDAO;
    private final StateConversationService stateConversationService;
    private final HistoryConversationItemService historyConversationService;
    private final CampaignMessageDAO campaignMessageDAO;
    /**
     * Read only to resolve the advisor channel through CanalMapper.
     */
    private final Environment env;

    /**
     * Returns the saved header id once every message in the list has been processed. A null or
     * empty list gives an empty Mono without saving anything, and individual send failures do not
     * make the result fail.
     */
    public Mono<String> sendMessageFromTemplateListItem(List<WhatsAppTemplateRequest> listRequest, String userName) {
        if (listRequest == null || listRequest.isEmpty()) {
            log.warn("La lista de plantillas está vacía, no se enviará ningún mensaje.");
            return Mono.empty();
        }
        // The header must be saved before sending because its id tags each success and failure
        // record.
        return saveCampaignHeader(listRequest, userName)
                .flatMap(header -> sendMessages(listRequest, userName, header.getId())
                        .thenReturn(header.getId()));
    }

    private Mono<Void> sendMessages(List<WhatsAppTemplateRequest> listRequest, String userName, String campaignId) {
        log.info("Iniciando envío de {} mensajes para la campaña {} por el usuario {}", listRequest.size(), campaignId, userName);

        // buffer(20) splits the list into groups of up to 20, and concatMap starts a group only
        // after the previous one completes. For example, 45 requests run as batches of 20, 20 and
        // 5, with at most 20 sends in flight.
        return Flux.fromIterable(listRequest)
                .buffer(20)
                .concatMap(batch ->
                        Flux.fromIterable(batch)
                                .flatMap(request -> {
                                    log.info("request: {}", request);
                                    return sendMessageTemplateCartItem(request, userName, campaignId)
                                            .flatMap(response -> {
                                                String messageId = response.getMessageId();
                                                // A missing status is cached as "UNKNOWN" so the
                                                // cache gets a value for every returned message id.
                                                String status = response.getMessageStatus() != null ? response.getMessageStatus() : "UNKNOWN";
                                                log.info("Mensaje enviado exitosamente a {}. messageId: {}, status: {}", request.getNumber(), messageId, status);
                                                log.debug("Guardando estado del mensaje en cache. messageId: {}, status: {}", messageId, status);
                                                return messageStateCacheService.setState(messageId, status)
                                                        .thenReturn(response);
                                            })
                                            .onErrorResume(error -> {
                                                log.error("Error al enviar mensaje a {}: {}", request.getNumber(), error.getMessage(), error);
                                                return Mono.empty();
                                            });
                                })
                )
                .doOnError(error -> log.error("Error inesperado durante el envío masivo de mensajes: {}", error.getMessage(), error))
                .doOnTerminate(() -> log.info("Finalizó el envío de mensajes para la campaña {}", campaignId))
                .then();
    }

    /**
     * Produces the CampaignModel for one recipient: the saved record after a successful send, or a
     * failed record built from the error text.
     */
    private Mono<CampaignModel> sendMessageTemplateCartItem(WhatsAppTemplateRequest request, String userName, String campaignHeaderId) {
        WhatsAppCampaignModel campaign = buildCampaign(request);
        String phoneNumber = campaign.getTo();
        String canalAdvisor = CanalMapper.getCanal(request.getCanal(), env);
        System.out.println(campaign);
        // The history item is built up front but saved only after the state update succeeds, so a
        // failed send leaves no history entry.
        HistoryConversationItem userHistoryConversation = new HistoryConversationItem(phoneNumber, "whatsapp", request.getTemplate(), StatusUtil.ST_ASESOR, "CAMPANA", "User");


        return whatsAppService.sendMessageTemplate(campaign)
                .flatMap(response -> {
                    log.info("Response from WhatsApp API: {}", response);
                    String messageId = CampaignModelUtil.extractMessageId(response);
                    return stateConversationService.validateAndUpdateChatFromMetaTemplateCart(
                                    phoneNumber, canalAdvisor, request.getTemplate(),
                                    request.getCategoria(), messageId, userName, campaignHeaderId
                            )
                            .flatMap(campaignModel -> historyConversationService.save(userHistoryConversation).thenReturn(campaignModel))
                            .doOnError(e -> log.error("ERROR AL CAMBIAR EL ESTADO", e));
                })
                .onErrorResume(e -> {
                    String fullError = ErrorParserUtil.extractErrorMessage(e);
                    return campaignMessageDAO.save(
                            CampaignModelUtil.buildFailedCampaignModel(phoneNumber, request, canalAdvisor, fullError, userName, campaignHeaderId)
                    );
                });
    }

    /**
     * Expects a non-empty list, which the public entry point checks. Template name and category
     * come from the first request only, while size counts every request, including ones that later
     * fail.
     */
    private Mono<CampaignModelHeader> saveCampaignHeader(List<WhatsAppTemplateRequest> listRequest, String userName) {
        WhatsAppTemplateRequest first = listRequest.get(0);
        CampaignModelHeader header = new CampaignModelHeader();
        header.setTemplateName(first.getTemplateName());
        header.setCategoryName(first.getCategoria());
        header.setUserName(userName);
        header.setSize(listRequest.size());
        return campaignModelHeaderDAO.save(header);
    }

    /**
     * Components are added in header, body, buttons order; a null header or body and a null or
     * empty button list are left out.
     */
    private WhatsAppCampaignModel buildCampaign(WhatsAppTemplateRequest request) {
        List<ComponentWhatsapp> components = new ArrayList<>();

        Optional.ofNullable(request.generarHeaderComponent(request.getHeader()))
                .ifPresent(components::add);

        Optional.ofNullable(request.generarBodyComponent(request.getBody()))
                .ifPresent(components::add);

        Optional.ofNullable(request.generarButtonComponents(request.getButtons()))
                .filter(buttons -> !buttons.isEmpty())
                .ifPresent(components::addAll);

        TemplateWhatsApp template = new TemplateWhatsApp(request.getTemplateName(), components, request.getLanguage());
        // Normalized by PhoneNumberUtil: for example, "0991234567" becomes "593991234567", and
        // input matching none of its formats yields null.
        String phoneNumber = PhoneNumberUtil.validatePhoneNumber(request.getNumber());

        return new WhatsAppCampaignModel(phoneNumber, template);
    }
    /**
     * All collaborators arrive through the constructor, so Spring can inject them and the fields
     * stay final.
     */
    public TemplateMessageSenderService(
            final ApiWhatsAppService whatsAppService,
            final MessageStateCacheService messageStateCacheService,
            final CampaignModelHeaderDAO campaignModelHeaderDAO,
            final StateConversationService stateConversationService,
            final HistoryConversationItemService historyConversationService,
            final CampaignMessageDAO campaignMessageDAO,
            final Environment env
    ) {
        this.whatsAppService = whatsAppService;
        this.messageStateCacheService = messageStateCacheService;
        this.campaignModelHeaderDAO = campaignModelHeaderDAO;
        this.stateConversationService = stateConversationService;
        this.historyConversationService = historyConversationService;
        this.campaignMessageDAO = campaignMessageDAO;
        this.env = env;
    }
}
