/*
 * Moves a conversation into a given state, creating its record when none exists, and for template
 * sends it then records the campaign message. Both template methods first run
 * validateAndUpdateChat with the campaign state and the channel callback. Only after that update
 * completes do they build a CampaignModel and save it through the campaign DAO. The Cart variant
 * also stores the message id, user name and header id, so the record can later be looked up by
 * message id when delivery statuses arrive.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.documents.CampaignModel;
import com.lanvedor.campaign.documents.StateConversation;
import com.lanvedor.campaign.repository.service.CampaignMessageDAO;
import com.lanvedor.campaign.repository.service.ConversationDAO;
import com.lanvedor.campaign.service.StateConversationService;
import com.lanvedor.campaign.utils.StatusUtil;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
@Data
public class StateConversationServiceImpl implements StateConversationService {
    /**
     * Holds conversation state records keyed by conversation id, which validateAndUpdateChat reads
     * and writes.
     */
    private final ConversationDAO conversationDAO;
    private final CampaignMessageDAO campaignMessageDAO;


    /**
     * Templates are recorded in the campaign state. The returned Mono completes only after the
     * campaign record is saved, and a save error reaches the caller.
     */
    @Override
    public Mono<Void> validateAndUpdateChatFromMetaTemplate(String conversationId, String canalCallback, String campaignMessage, String categoria) {
        log.info("Validando y actualizando conversación: {}, estado: {}, callback: {}", conversationId, StatusUtil.ST_CAMPANA, canalCallback);
        // Mono.defer postpones building the model until the conversation update has completed, so
        // an error in that update skips the campaign save entirely.
        return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, canalCallback)
                .then(Mono.defer(() -> {
                    CampaignModel camp = new CampaignModel();
                    camp.setConversationId(conversationId);
                    camp.setMessageTemplate(campaignMessage);
                    camp.setCategoria(categoria);
                    camp.setCanal(canalCallback);
                    camp.setSend(true);
                    // The save is part of the returned chain, so it is awaited and its errors
                    // propagate.
                    return campaignMessageDAO.save(camp).then();
                }));
    }

    @Override
    public Mono<Void> validateAndUpdateChat(String conversationId, String stateConversation, String callback) {
        log.info("VOLVIENDO A ESTADO: {} CONVERSACION ID: {}", stateConversation, conversationId);

        // A separate existence query runs before the lookup, and its answer decides between
        // updating the stored record and creating a new one.
        return conversationDAO.existsByConversationId(conversationId)
                .flatMap(exists -> {
                    log.warn("existe la conversacion: {}", exists);
                    if (exists) {
                        // If the lookup comes back empty despite the existence check, the inner
                        // flatMap never runs and the method completes without saving anything.
                        return conversationDAO.findByConversationId(conversationId)
                                .flatMap(conversation -> {
                                    // Every call reactivates the conversation and stamps the
                                    // update time, whatever state it was in before.
                                    conversation.setActive(true);
                                    conversation.setStateConversation(stateConversation);
                                    conversation.setUpdatedAt(LocalDateTime.now());
                                    // A null callback keeps the callback id already stored rather
                                    // than clearing it.
                                    if (callback != null) {
                                        conversation.setCallbackId(callback);
                                    }
                                    return conversationDAO.save(conversation).then();
                                });
                    } else {
                        // With no callback the two-argument constructor is used, so no callback id
                        // is passed for a new conversation.
                        StateConversation newConversation = callback == null
                                ? new StateConversation(conversationId, stateConversation)
                                : new StateConversation(conversationId, stateConversation, callback);
                        return conversationDAO.save(newConversation).then();
                    }
                });
    }

    /**
     * Like validateAndUpdateChatFromMetaTemplate, this waits for the campaign save, and it also
     * emits the saved model. A failed save propagates to the caller.
     */
    @Override
    public Mono<CampaignModel> validateAndUpdateChatFromMetaTemplateCart(String conversationId, String canalCallback, String campaignMessage, String category, String messageId, String userName, String campaignHeaderId) {
        return validateAndUpdateChat(conversationId, StatusUtil.ST_CAMPANA, canalCallback)
                .then(Mono.defer(() -> {
                    CampaignModel camp = new CampaignModel();
                    camp.setConversationId(conversationId);
                    camp.setMessageTemplate(campaignMessage);
                    camp.setCategoria(category);
                    camp.setCanal(canalCallback);
                    camp.setSend(true);
                    // These fields tie the record to its campaign header, the user and the
                    // provider message id, and StatusMessageServiceImpl uses that id to find the
                    // record.
                    camp.setCampaignHeaderId(campaignHeaderId);
                    camp.setUserName(userName);
                    camp.setMessageId(messageId);
                    // Each new record starts as accepted with an empty error, and later status
                    // updates overwrite both fields by message id.
                    camp.setMessageStatus("accepted");
                    camp.setMessageError("");
                    return campaignMessageDAO.save(camp);

                }));
    }
}
