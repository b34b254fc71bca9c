/*
 * Declares the template operations: listing WhatsApp templates and finding one by id, a
 * conversation summary between two dates, saving and reading an image URL keyed by id, and sending
 * a batch of template messages.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.data.CampaignDataRequest;
import com.lanvedor.campaign.data.ConversationSummaryResponse;
import com.lanvedor.campaign.data.WhatsAppTemplate;
import com.lanvedor.campaign.dto.image.ImagenModelDTO;

import java.util.Date;
import java.util.List;

import reactor.core.publisher.Mono;

public interface TemplateService {
    Mono<List<WhatsAppTemplate>> getTemplates();

    Mono<WhatsAppTemplate> getTemplateById(String id);

    Mono<ConversationSummaryResponse> getConversationSummary (Date fecha_inicio, Date fecha_fin);

    Mono<ImagenModelDTO> guardarUrlImagen(String id, String url);

    Mono<String> obtenerIdImagen(String id);

    Mono<String> sendTemplateBatch(CampaignDataRequest request);
}
