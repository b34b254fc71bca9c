/*
 * Declares reactive operations for WhatsAppTemplate records: list them, fetch one by ID, summarise
 * conversations between two dates, store or resolve an image URL, and send template messages
 * either in batch or from a default request.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignDataDefaultRequest;
import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.dto.image.ImagenModelDTO;

import java.util.Date;
import java.util.List;

import reactor.core.publisher.Mono;

public interface TemplateService {

    Mono<List<WhatsAppTemplate>> getTemplates();
    Mono<WhatsAppTemplate> getTemplateById(String templateId);
    Mono<ConversationSummaryResponse> getConversationSummary(Date startDate, Date endDate);

    Mono<ImagenModelDTO> guardarUrlImagen(String imageUrl, String dataCompany);
    Mono<String> obtenerIdImagen(String imageUrl);
    Mono<String> sendTemplateBatch(CampaignDataRequest campaingRequest);
    Mono<String> sendMessageFromTemplateCart(CampaignDataDefaultRequest data);

}
