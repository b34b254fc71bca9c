/*
 * Serves callbacks from an external messaging integration, each identified by a business phone
 * number. getCampaignContext walks from the business phone to the customer's latest campaign
 * detail for that phone, then to the active campaign, its template, the channel and the agent. It
 * builds a CampaignContextDto whose body, header media, footer and buttons are read from the
 * campaign's messageTemplate JSON and the detail's messageContent JSON. handleExternalResponse
 * finds a campaign detail by message id or by customer phone and marks it as responded. Both paths
 * answer 403 when the template's businessPhoneId differs from the resolved business phone, and
 * both complete empty, without error, when the active campaign or template lookup is empty.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.CampaignContextDto;
import com.lanvedor.campaign.dto.CampaignDetailResponseDto;
import com.lanvedor.campaign.dto.ExternalResponseNotificationDto;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.Channel;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.repository.AgentRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.ExternalCampaignService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class ExternalCampaignServiceImpl implements ExternalCampaignService {

    private final CampaignRepository campaignRepository;
    /**
     * Handles the detail lookups and marks a detail as responded; the repositories here are only
     * read.
     */
    private final CampaignDetailService campaignDetailService;
    private final BusinessPhoneService businessPhoneService;
    private final AgentRepository agentRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final ChannelRepository channelRepository;
    private final CampaignMapper campaignMapper;

    @Override
    public Mono<CampaignContextDto> getCampaignContext(String phone, String phoneNumber) {
        log.info("🚀 [EXTERNAL-SERVICE] Obteniendo contexto de campaña para cliente: {} (Phone: {})", phone, phoneNumber);

        // The business phone is resolved first, because its id scopes the conversation lookup
        // (customer phone plus business phone id, latest detail) and is compared with the
        // template's owner below.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber,
                        HttpStatus.NOT_FOUND)))
                .flatMap(businessPhone ->
                        campaignDetailService.findLatestByConversationId(phone, businessPhone.getId())
                                .switchIfEmpty(Mono.error(new CustomException(
                                        "No se encontró conversación previa para el cliente: " + phone,
                                        HttpStatus.NOT_FOUND)))
                                .flatMap(detail ->
                                        campaignRepository.findByIdActive(detail.getCampaignId())
                                                .flatMap(campaign ->
                                                        templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                                                .flatMap(template -> {
                                                                    // Validar que el template pertenece al teléfono solicitado
                                                                    if (!template.getBusinessPhoneId().equals(businessPhone.getId())) {
                                                                        // Reached when the campaign's template belongs to a
                                                                        // different business phone than the one resolved
                                                                        // from phoneNumber.
                                                                        log.error("❌ [EXTERNAL-SERVICE] Conflicto de cuenta: Plantilla {} no pertenece al teléfono {}",
                                                                                template.getId(), businessPhone.getId());
                                                                        return Mono.error(new CustomException(
                                                                                "La plantilla no coincide con el número de teléfono",
                                                                                HttpStatus.FORBIDDEN));
                                                                    }

                                                                    // A missing channel does not stop the context: an
                                                                    // empty Channel is used and canal takes its value. A
                                                                    // missing agent, by contrast, means map never runs
                                                                    // and the whole result completes empty.
                                                                    return channelRepository.findById(campaign.getChannelId())
                                                                            .defaultIfEmpty(new Channel())
                                                                            .flatMap(channelEntity ->
                                                                                    agentRepository.findById(campaign.getAgentId())
                                                                                            .map(agent -> {
                                                                                                // The same resolved name fills both userEmail and
                                                                                                // agentUsername: preferredUsername when present,
                                                                                                // otherwise the agent's email.
                                                                                                String userName = agent.getPreferredUsername() != null
                                                                                                        ? agent.getPreferredUsername() : agent.getEmail();

                                                                                                // context is the template name, followed by ' | '
                                                                                                // and the JSON text of the whole messageTemplate
                                                                                                // when one is set.
                                                                                                String context = template.getName();
                                                                                                if (campaign.getMessageTemplate() != null) {
                                                                                                    context += " | " + campaign.getMessageTemplate().toString();
                                                                                                }

                                                                                                // Null requiresResponse and storeResponse flags are
                                                                                                // reported as false. Text parts come from the
                                                                                                // campaign's messageTemplate, while header media and
                                                                                                // body parameter values come from this detail's
                                                                                                // messageContent.
                                                                                                return CampaignContextDto.builder()
                                                                                                        .userEmail(userName)
                                                                                                        .campaignId(campaign.getId())
                                                                                                        .campaignDetailId(detail.getId())
                                                                                                        .agentUsername(userName)
                                                                                                        .requiresResponse(campaign.getRequiresResponse() != null ? campaign.getRequiresResponse() : false)
                                                                                                        .storeResponse(campaign.getStoreResponse() != null ? campaign.getStoreResponse() : false)
                                                                                                        .responseCondition(campaign.getResponseCondition())
                                                                                                        .canal(channelEntity.getValue())
                                                                                                        .context(context)
                                                                                                        .renderedBody(buildRenderedBody(campaign.getMessageTemplate(), detail.getMessageContent()))
                                                                                                        .headerMediaUrl(extractHeaderMediaUrl(detail.getMessageContent()))
                                                                                                        .headerMediaType(extractHeaderMediaType(detail.getMessageContent()))
                                                                                                        .footerText(extractFooterText(campaign.getMessageTemplate()))
                                                                                                        .buttons(extractButtons(campaign.getMessageTemplate()))
                                                                                                        .build();
                                                                                            })
                                                                            );
                                                                })
                                                )
                                )
                );
    }

    /**
     * Both wrappers share one parser, so the URL and the type are always read from the same header
     * parameter.
     */
    private String extractHeaderMediaUrl(JsonNode messageContent) {
        return extractHeaderMedia(messageContent, "link");
    }

    private String extractHeaderMediaType(JsonNode messageContent) {
        return extractHeaderMedia(messageContent, "type");
    }

    /**
     * Expects messageContent to be an array of components, for example [{type: header, parameters:
     * [{type: image, image: {link: L}}]}]. Only the first header component and its first parameter
     * are read. The parameter's type names the key that holds the media, so this example yields
     * type 'image' and link L. Any break in that shape stops the search and returns null.
     */
    private String extractHeaderMedia(JsonNode messageContent, String field) {
        if (messageContent == null || !messageContent.isArray()) return null;
        for (JsonNode comp : messageContent) {
            if (!"header".equalsIgnoreCase(comp.path("type").asText(""))) continue;
            JsonNode params = comp.path("parameters");
            if (!params.isArray() || params.size() == 0) break;
            JsonNode param = params.get(0);
            // La URL se lee de parameter.{type}.link
            String mediaType = param.path("type").asText("");
            JsonNode media = param.path(mediaType);
            if (media.isMissingNode()) break;
            // The type is returned only when the media object it names is present.
            if ("type".equals(field)) return mediaType.isBlank() ? null : mediaType;
            // A missing link falls back to null, and a blank link also leads to null.
            String link = media.path("link").asText(null);
            if (link != null && !link.isBlank()) return link;
            break;
        }
        return null;
    }

    /**
     * Returns the text of the first FOOTER component, or null when it is missing or blank; any
     * later FOOTER component is never read.
     */
    private String extractFooterText(JsonNode messageTemplate) {
        if (messageTemplate == null || !messageTemplate.isArray()) return null;
        for (JsonNode comp : messageTemplate) {
            if ("FOOTER".equalsIgnoreCase(comp.path("type").asText(""))) {
                String text = comp.path("text").asText(null);
                return (text == null || text.isBlank()) ? null : text;
            }
        }
        return null;
    }

    /**
     * Takes the first BUTTONS component whose buttons array is non-empty; an empty array is
     * skipped rather than ending the search. Returns null, not an empty list, when none is found.
     */
    private List<String> extractButtons(JsonNode messageTemplate) {
        if (messageTemplate == null || !messageTemplate.isArray()) return null;
        for (JsonNode comp : messageTemplate) {
            if (!"BUTTONS".equalsIgnoreCase(comp.path("type").asText(""))) continue;
            JsonNode buttons = comp.path("buttons");
            if (!buttons.isArray() || buttons.size() == 0) continue;
            List<String> result = new ArrayList<>();
            for (JsonNode btn : buttons) {
                // Each button becomes one string. A URL button {text: Visit, url: U} becomes
                // 'Visit|U', a phone button {text: Call, phone_number: N} becomes 'Call|tel:N',
                // and other types or blank values give the text alone.
                String text = btn.path("text").asText("");
                String type = btn.path("type").asText("");
                // Para botones URL y PHONE incluir el valor separado por "|"
                if ("URL".equalsIgnoreCase(type)) {
                    String url = btn.path("url").asText("");
                    result.add(url.isBlank() ? text : text + "|" + url);
                } else if ("PHONE_NUMBER".equalsIgnoreCase(type)) {
                    String phone = btn.path("phone_number").asText("");
                    result.add(phone.isBlank() ? text : text + "|tel:" + phone);
                } else {
                    result.add(text);
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Fills the numbered placeholders of the first BODY text: parameter i of the first body
     * component in messageContent replaces {{i+1}}. Example: 'Hi {{1}}, order {{2}}' with
     * parameter texts A and B gives 'Hi A, order B'. Placeholders beyond the parameter count stay
     * as written, and a parameter without text puts an empty string in its place.
     */
    private String buildRenderedBody(JsonNode messageTemplate, JsonNode messageContent) {
        if (messageTemplate == null || !messageTemplate.isArray()) return null;
        String bodyText = null;
        for (JsonNode comp : messageTemplate) {
            if ("BODY".equalsIgnoreCase(comp.path("type").asText(""))) {
                bodyText = comp.path("text").asText(null);
                break;
            }
        }
        if (bodyText == null || bodyText.isBlank()) return null;
        // Without sent content, the template body is returned as is, placeholders included.
        if (messageContent == null || !messageContent.isArray()) return bodyText;

        for (JsonNode comp : messageContent) {
            if (!"body".equalsIgnoreCase(comp.path("type").asText(""))) continue;
            JsonNode params = comp.path("parameters");
            if (!params.isArray()) break;
            for (int i = 0; i < params.size(); i++) {
                String value = params.get(i).path("text").asText("");
                bodyText = bodyText.replace("{{" + (i + 1) + "}}", value);
            }
            break;
        }
        return bodyText;
    }

    @Override
    public Mono<CampaignDetailResponseDto> handleExternalResponse(ExternalResponseNotificationDto request, String phoneNumber) {
        // identifier only labels the log and the not-found message, and it prefers the customer
        // phone, while the lookup below prefers messageId.
        String identifier = request.getPhone() != null ? request.getPhone() : request.getMessageId();
        log.info("🚀 [EXTERNAL-SERVICE] Manejando respuesta externa para: {} (Phone: {})", identifier, phoneNumber);

        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(businessPhone -> {
                    Mono<CampaignDetail> detailMono;
                    // messageId wins when both are present. The business phone scopes only the
                    // phone-based lookup, and the ownership check below applies to both paths.
                    if (request.getMessageId() != null && !request.getMessageId().isBlank()) {
                        // Con messageId: búsqueda directa
                        detailMono = campaignDetailService.findByMessageId(request.getMessageId());
                    } else if (request.getPhone() != null && !request.getPhone().isBlank()) {
                        // Sin messageId: usar teléfono del cliente + businessPhone del negocio
                        detailMono = campaignDetailService.findLatestByConversationId(request.getPhone(), businessPhone.getId());
                    } else {
                        // This 400 is raised only after the business phone lookup succeeds, so an
                        // unknown phoneNumber gives 404 first.
                        return Mono.error(new CustomException("Must provide either messageId or phone", HttpStatus.BAD_REQUEST));
                    }

                    return detailMono
                            .switchIfEmpty(Mono.error(new CustomException("No se encontró el detalle de envío para: " + identifier, HttpStatus.NOT_FOUND)))
                            .flatMap(detail ->
                                    campaignRepository.findByIdActive(detail.getCampaignId())
                                            .flatMap(campaign ->
                                                    templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                                            .flatMap(template -> {
                                                                // Validar que la respuesta corresponde al teléfono solicitado
                                                                if (!template.getBusinessPhoneId().equals(businessPhone.getId())) {
                                                                    log.error("❌ [EXTERNAL-SERVICE] Conflicto de cuenta en respuesta: Plantilla {} no pertenece al teléfono {}",
                                                                            template.getId(), businessPhone.getId());
                                                                    return Mono.error(new CustomException(
                                                                            "La campaña no corresponde al número de teléfono",
                                                                            HttpStatus.FORBIDDEN));
                                                                }
                                                                // Uses the stored detail's messageId rather than the
                                                                // request's, so a detail found by customer phone is
                                                                // marked the same way. The reply text and raw
                                                                // payload are passed as received in the request.
                                                                return campaignDetailService.markAsResponded(
                                                                                detail.getMessageId(),
                                                                                request.getResponseMessage(),
                                                                                request.getRawPayload()
                                                                        )
                                                                        .map(campaignMapper::toDto);
                                                            })
                                            )
                            );
                });
    }
}
