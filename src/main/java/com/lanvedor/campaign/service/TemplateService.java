/*
 * Declares WhatsApp template operations. It covers listing and fetching templates, sending single,
 * batch or default template messages, summarising conversations between two dates, and storing or
 * looking up image ids by URL.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignDataDefaultRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;
import com.lanvedor.campaign.documents.ImagenModel;

import java.util.Date;
import java.util.List;

import reactor.core.publisher.Mono;

public interface TemplateService {
    Mono<List<WhatsAppTemplate>> getTemplates();

    Mono<WhatsAppTemplate> getTemplateById(String templateId);

    Mono<Void> sendMessageFromTemplate(WhatsAppTemplateRequest whatsAppTemplateRequest);

    Mono<ConversationSummaryResponse> getConversationSummary(Date start_date, Date end_date);

    Mono<ImagenModel> guardarUrlImagen(String imageUrl, String template);

    Mono<String> obtenerIdImagen(String url);

    /**
     * The scheduler stores the emitted String as the campaign header id of a completed scheduled
     * campaign. An error signal here makes the scheduler mark the campaign ERROR.
     */
    Mono<String> sendTemplateBatch(CampaignDataRequest campaignRequest);

    Mono<Void> sendMessageFromTemplateCart(CampaignDataDefaultRequest whatsAppTemplateRequest);

}
