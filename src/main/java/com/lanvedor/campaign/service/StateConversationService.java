/*
 * Declares three asynchronous operations keyed by a platform id and nick, each returning a Reactor
 * Mono; only the cart variant emits a CampaignModel, the others just signal completion.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.documents.CampaignModel;

import reactor.core.publisher.Mono;

public interface StateConversationService {
    Mono<Void> validateAndUpdateChatFromMetaTemplate(String idPlatform, String nick, String type, String message);
    /**
     * Cart id, cart URL and saved time arrive as plain strings, so any parsing or format checks
     * fall to the implementation.
     */
    Mono<CampaignModel> validateAndUpdateChatFromMetaTemplateCart(String idPlatform, String nick, String type, String message, String cartId, String cartUrl, String savedAt);
    Mono<Void> validateAndUpdateChat(String idPlatform, String nick, String message);
}
