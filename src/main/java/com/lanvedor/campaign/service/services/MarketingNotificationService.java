/*
 * Posts a notification to a tenant's active webhook after a campaign detail has been sent.
 * notifySuccess resolves the webhook for the business phone, loads the active campaign, its
 * channel and its template, builds a map payload from them and POSTs it with the webhook's API key
 * through one of the two injected WebClients, chosen by URL. Each lookup is chained with flatMap,
 * so a missing webhook, campaign or template ends the chain with no request and no log line.
 * Errors are logged and swallowed, so the returned Mono never signals an error.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.Channel;
import com.lanvedor.campaign.entity.WebhookWhatsapp;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.repository.WebhookWhatsappRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class MarketingNotificationService {

    private static final Logger log = LoggerFactory.getLogger(MarketingNotificationService.class);

    private final WebhookWhatsappRepository webhookRepository;
    private final CampaignRepository campaignRepository;
    private final TemplateCatalogRepository templateRepository;
    private final ChannelRepository channelRepository;
    private final WebClient webhookWebClient;
    private final WebClient loadBalancedWebhookWebClient;

    public MarketingNotificationService(WebhookWhatsappRepository webhookRepository,
                                        CampaignRepository campaignRepository,
                                        TemplateCatalogRepository templateRepository,
                                        ChannelRepository channelRepository,
                                        @Qualifier("webhookWebClient") WebClient webhookWebClient,
                                        @Qualifier("loadBalancedWebhookWebClient") WebClient loadBalancedWebhookWebClient) {
        this.webhookRepository = webhookRepository;
        this.campaignRepository = campaignRepository;
        this.templateRepository = templateRepository;
        this.channelRepository = channelRepository;
        this.webhookWebClient = webhookWebClient;
        this.loadBalancedWebhookWebClient = loadBalancedWebhookWebClient;
    }

    /**
     * Envía notificación unidireccional de envío exitoso.
     * 
     * @param businessPhoneId ID del número de negocio para el filtrado multi-tenant.
     */
    public Mono<Void> notifySuccess(CampaignDetail detail, Long businessPhoneId, String source) {
        // A non-blank source first looks for an ACTIVE webhook matching both business phone and
        // source and, if none exists, falls back to any ACTIVE webhook of that phone; a null or
        // blank source such as "  " goes straight to the fallback query.
        Mono<WebhookWhatsapp> resolveWebhook =
                (source != null && !source.isBlank())
                        ? webhookRepository
                        .findByBusinessPhoneIdAndSourceAndStatus(businessPhoneId, source, "ACTIVE")
                        .switchIfEmpty(webhookRepository
                                .findByBusinessPhoneIdAndStatus(businessPhoneId, "ACTIVE"))
                        : webhookRepository
                        .findByBusinessPhoneIdAndStatus(businessPhoneId, "ACTIVE");

        // A request is made only if the campaign is found by findByIdActive and its template by
        // id; a missing channel does not stop it, since defaultIfEmpty substitutes a fresh
        // Channel.
        return resolveWebhook
                .flatMap(webhook ->
                        campaignRepository.findByIdActive(detail.getCampaignId())
                                .flatMap(campaign ->
                                        channelRepository.findById(campaign.getChannelId())
                                                .defaultIfEmpty(new Channel())
                                                .flatMap(channel ->
                                                        templateRepository.findById(campaign.getTemplateCatalogId())
                                                                .flatMap(template -> {

                                                                    // A HashMap is used because it accepts null values;
                                                                    // source, the message id or any entity field may be
                                                                    // null here, and Map.of would throw on them.
                                                                    Map<String, Object> payload = new HashMap<>();
                                                                    payload.put("phone", detail.getRecipientPhone());
                                                                    payload.put("campaignId", detail.getCampaignId());
                                                                    payload.put("messageId", detail.getMessageId());
                                                                    payload.put("templateName", template.getName());
                                                                    payload.put("category", template.getCategory());
                                                                    // With the substituted Channel, canal carries
                                                                    // whatever getValue returns on a default-constructed
                                                                    // Channel.
                                                                    payload.put("canal", channel.getValue());
                                                                    // The source goes out as received, even when the
                                                                    // webhook came from the phone-wide fallback.
                                                                    payload.put("source", source);

                                                                    String webhookUrl = webhook.getWebhookUrl();

                                                                    // Elegir cliente (directo vs con LB)
                                                                    WebClient clientToUse =
                                                                            (webhookUrl != null
                                                                                    && (webhookUrl.contains("WHATSAPP")
                                                                                    || webhookUrl.startsWith("lb://")))
                                                                                    ? loadBalancedWebhookWebClient
                                                                                    : webhookWebClient;

                                                                    log.info("[WEBHOOK] source={} → {} - Payload: {}",
                                                                            source, webhookUrl, payload);

                                                                    // retrieve() turns 4xx and 5xx responses into error
                                                                    // signals that reach the doOnError log and then the
                                                                    // outer onErrorResume; the body is read as a String
                                                                    // only for logging and then() drops it, so callers
                                                                    // learn nothing of the webhook's reply.
                                                                    return clientToUse.post()
                                                                            .uri(webhookUrl)
                                                                            .header("X-API-KEY", webhook.getApiKey())
                                                                            .bodyValue(payload)
                                                                            .retrieve()
                                                                            .bodyToMono(String.class)
                                                                            .doOnSuccess(res ->
                                                                                    log.info("[WEBHOOK] Respuesta recibida de {}: {}",
                                                                                            webhookUrl, res))
                                                                            .doOnError(e ->
                                                                                    log.error("[WEBHOOK] Error notificando a {}: {}",
                                                                                            webhookUrl, e.getMessage()))
                                                                            .then();
                                                                })
                                                )
                                )
                )
                .onErrorResume(e -> {
                    // Only the message is logged, not the stack trace, and the error becomes an
                    // empty completion so a failing webhook never fails the caller.
                    log.error("[WEBHOOK-GLOBAL-ERROR] Error en flujo de notificación: {}", e.getMessage());
                    return Mono.empty();
                })
                .then();
    }



}
