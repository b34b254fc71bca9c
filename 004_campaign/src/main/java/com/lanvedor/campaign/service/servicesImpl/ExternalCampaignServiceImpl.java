/*
 * Looks up campaign data for an incoming conversation and records replies to campaign sends, both
 * scoped to one business phone number. Each public method starts by resolving the business phone
 * from the given number. It then finds a campaign detail, then the active campaign, then its
 * template. Before returning anything it requires that the template belongs to that phone and that
 * the phone reloaded through the template carries the same number. Lookups that find nothing
 * without an explicit switchIfEmpty make the returned Mono complete empty instead of failing.
 */
package com.lanvedor.campaign.service.servicesImpl;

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

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
@AllArgsConstructor
public class ExternalCampaignServiceImpl implements ExternalCampaignService {

    private static final Logger log = LoggerFactory.getLogger(ExternalCampaignServiceImpl.class);

    /**
     * Only the repositories and services below are used; both methods read through them and only
     * handleExternalResponse writes, through campaignDetailService.markAsResponded.
     */
    private final CampaignRepository campaignRepository;
    private final CampaignDetailService campaignDetailService;
    private final BusinessPhoneService businessPhoneService;
    private final AgentRepository agentRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final ChannelRepository channelRepository;
    private final CampaignMapper campaignMapper;

    /**
     * Here phone is the customer's number and phoneNumber is the business line, so the
     * conversation lookup is keyed by the customer number plus the business phone's id.
     */
    @Override
    public Mono<CampaignContextDto> getCampaignContext(String phone, String phoneNumber) {
        log.info("🚀 [EXTERNAL-SERVICE] Obteniendo contexto de campaña para cliente: {} (Phone: {})", phone, phoneNumber);

        // A missing business phone or a missing earlier conversation fails with NOT_FOUND. A
        // campaign that findByIdActive does not return, a missing template, a missing reloaded
        // phone or a missing agent gives an empty result instead, because those steps have no
        // switchIfEmpty.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(businessPhone ->
                        campaignDetailService.findLatestByConversationId(phone, businessPhone.getId())
                                .switchIfEmpty(Mono.error(new CustomException("No se encontró conversación previa para el cliente: " + phone, HttpStatus.NOT_FOUND)))
                                .flatMap(detail -> campaignRepository.findByIdActive(detail.getCampaignId())
                                        .flatMap(campaign ->
                                                templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                                        .flatMap(template -> {
                                                            // Validación: La plantilla debe pertenecer a este teléfono
                                                            if (!template.getBusinessPhoneId().equals(businessPhone.getId())) {
                                                                // A template tied to a different business phone
                                                                // fails with FORBIDDEN, so one line cannot read the
                                                                // context of a campaign built on another line's
                                                                // template.
                                                                log.error("❌ [EXTERNAL-SERVICE] Conflicto de cuenta: Plantilla {} no pertenece al teléfono {}",
                                                                        template.getId(), businessPhone.getId());
                                                                return Mono.error(new CustomException("La plantilla no coincide con el número de teléfono", HttpStatus.FORBIDDEN));
                                                            }
                                                            
                                                            // The phone is reloaded by the template's phone id
                                                            // and its number must equal the requested
                                                            // phoneNumber, otherwise the call fails with
                                                            // FORBIDDEN.
                                                            return businessPhoneService.findById(template.getBusinessPhoneId())
                                                                    .flatMap(phoneEntity -> {
                                                                        if (!phoneEntity.getPhoneNumber().equals(phoneNumber)) {
                                                                            log.error("❌ [EXTERNAL-SERVICE] Intento de acceso no autorizado. Campaña {} no pertenece al teléfono {}",
                                                                                    campaign.getId(), phoneNumber);
                                                                            return Mono.error(new CustomException("La campaña no pertenece al número de teléfono especificado", HttpStatus.FORBIDDEN));
                                                                        }
                                                                        
                                                                        // An empty Channel is used when the campaign's
                                                                        // channel is not found, so a missing channel does
                                                                        // not end the chain with no result; canal then gets
                                                                        // whatever getValue returns on that new Channel.
                                                                        return channelRepository.findById(campaign.getChannelId())
                                                                                .defaultIfEmpty(new Channel()) // Fallback si el canal no existe
                                                                                .flatMap(channelEntity ->
                                                                                        agentRepository.findById(campaign.getAgentId())
                                                                                                .map(agent -> {
                                                                                                    // The preferred username wins and the email is used
                                                                                                    // only when it is null; the same value fills both
                                                                                                    // userEmail and agentUsername below.
                                                                                                    String userName = agent.getPreferredUsername() != null ?
                                                                                                            agent.getPreferredUsername() :
                                                                                                            agent.getEmail();

                                                                                                    // The context is the template name, plus " | " and
                                                                                                    // the toString of the campaign's message template
                                                                                                    // when one is set. For example, template "promo"
                                                                                                    // with a message template becomes "promo | "
                                                                                                    // followed by that text, and with none it stays
                                                                                                    // "promo".
                                                                                                    String context = template.getName();
                                                                                                    if (campaign.getMessageTemplate() != null) {
                                                                                                        context = context + " | " + campaign.getMessageTemplate().toString();
                                                                                                    }

                                                                                                    // Null requiresResponse or storeResponse flags
                                                                                                    // become false, so callers always get a boolean.
                                                                                                    // responseCondition is passed through as is and may
                                                                                                    // be null.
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
                                                                                                            .build();
                                                                                                }));
                                                                    });
                                                        }))));
    }

    /**
     * Records a reply to a campaign send after running the same ownership checks as
     * getCampaignContext, and returns the updated detail mapped to a response DTO.
     */
    @Override
    public Mono<CampaignDetailResponseDto> handleExternalResponse(ExternalResponseNotificationDto request, String phoneNumber) {
        // Used only in the log and in the not-found message. It prefers phone, while the lookup
        // below prefers messageId, so with both set the detail is found by message id but a
        // not-found error names the phone.
        String identifier = request.getPhone() != null ? request.getPhone() : request.getMessageId();
        log.info("🚀 [EXTERNAL-SERVICE] Manejando respuesta externa para: {} (Phone: {})", identifier, phoneNumber);

        // An unknown business number fails with NOT_FOUND before the request's identifiers are
        // checked.
        return businessPhoneService.findByPhoneNumber(phoneNumber)
                .switchIfEmpty(Mono.error(new CustomException("No se encontró el teléfono activo: " + phoneNumber, HttpStatus.NOT_FOUND)))
                .flatMap(businessPhone -> {
                    Mono<CampaignDetail> detailMono;
                    // A non-blank messageId takes priority. A blank or null messageId falls back
                    // to the latest detail for the customer phone on this business line.
                    if (request.getMessageId() != null && !request.getMessageId().isBlank()) {
                        detailMono = campaignDetailService.findByMessageId(request.getMessageId());
                    } else if (request.getPhone() != null && !request.getPhone().isBlank()) {
                        detailMono = campaignDetailService.findLatestByConversationId(request.getPhone(), businessPhone.getId());
                    } else {
                        // Both identifiers null or blank fail with BAD_REQUEST.
                        return Mono.error(new CustomException("Must provide either messageId or phone", HttpStatus.BAD_REQUEST));
                    }
                    
                    // A detail that is not found fails with NOT_FOUND. An inactive or missing
                    // campaign, a missing template or a missing reloaded phone completes empty, so
                    // nothing is marked.
                    return detailMono
                            .switchIfEmpty(Mono.error(new CustomException("No se encontró el detalle de envío para: " + identifier, HttpStatus.NOT_FOUND)))
                            .flatMap(detail -> campaignRepository.findByIdActive(detail.getCampaignId())
                                    .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                            .flatMap(template -> {
                                                // Validación: La plantilla debe pertenecer a este teléfono
                                                if (!template.getBusinessPhoneId().equals(businessPhone.getId())) {
                                                    // The message differs from the one in
                                                    // getCampaignContext, but the status is the same:
                                                    // FORBIDDEN when the template's phone is not the
                                                    // resolved business phone.
                                                    log.error("❌ [EXTERNAL-SERVICE] Conflicto de cuenta en respuesta: Plantilla {} no pertenece al teléfono {}",
                                                            template.getId(), businessPhone.getId());
                                                    return Mono.error(new CustomException("La campaña no corresponde al número de teléfono", HttpStatus.FORBIDDEN));
                                                }
                                                
                                                // The phone loaded here feeds the number check in
                                                // the next step rather than being returned.
                                                return businessPhoneService.findById(template.getBusinessPhoneId());
                                            })
                                            .flatMap(phoneEntity -> {
                                                // Responses are recorded only when the template's
                                                // phone carries exactly the requested number.
                                                if (!phoneEntity.getPhoneNumber().equals(phoneNumber)) {
                                                    log.error("❌ [EXTERNAL-SERVICE] Intento de registro no autorizado. Campaña {} no pertenece al teléfono {}",
                                                            campaign.getId(), phoneNumber);
                                                    return Mono.error(new CustomException("La campaña no pertenece al número de teléfono especificado", HttpStatus.FORBIDDEN));
                                                }
                                                
                                                // The detail's own message id is passed, so a detail
                                                // found by customer phone is still marked through
                                                // its message id. The response text and raw payload
                                                // come from the request unchanged.
                                                return campaignDetailService.markAsResponded(
                                                        detail.getMessageId(),
                                                        request.getResponseMessage(),
                                                        request.getRawPayload())
                                                        .map(campaignMapper::toDto);
                                            })));
                });
    }

}
