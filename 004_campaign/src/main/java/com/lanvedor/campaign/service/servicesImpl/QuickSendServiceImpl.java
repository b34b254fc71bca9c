/*
 * Sends one template message to one phone or to many phones through a channel, either right away
 * or on a schedule. Each send path checks the schedule fields, then resolveSendContext looks up
 * the channel, agent, template and business phone into one Tuple4, checking each one's status
 * along the way. The mapper then builds a Campaign from that tuple and from per-recipient
 * variables, which include header media keys. Scheduled campaigns go to campaignService with their
 * schedule; others are saved by factoryService, executed, and reloaded with per-recipient
 * statuses. prepareAndSaveBulk and executeBulk split the bulk path into a save step and a later
 * run by campaign id.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
import com.lanvedor.campaign.dto.RecipientStatusDto;
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.Channel;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.integration.programing.dto.TipoProgramacion;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignExecutionService;
import com.lanvedor.campaign.service.services.CampaignFactoryService;
import com.lanvedor.campaign.service.services.CampaignService;
import com.lanvedor.campaign.service.services.QuickSendService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple4;
import reactor.util.function.Tuples;

@Slf4j
@Service
@RequiredArgsConstructor
public class QuickSendServiceImpl implements QuickSendService {

    /**
     * Called in resolveSendContext with the channel's business phone id, the bulk flag and the
     * recipient count, before the template is checked.
     */
    private final AgentService agentService;
    private final CampaignRepository campaignRepository;
    private final CampaignDetailRepository campaignDetailRepository;
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;
    private final BusinessPhoneService businessPhoneService;

    /**
     * Turns agent, template and channel ids, the recipient list and scheduledAt into an unsaved
     * Campaign; the Campaign's isScheduled result decides which save path is taken.
     */
    private final CampaignMapper mapper;


    /**
     * Saves campaigns that are not scheduled; scheduled ones are saved through campaignService
     * instead.
     */
    private final CampaignFactoryService factoryService;
    /**
     * sendIndividual calls executeDirect, while sendBulk and executeBulk call execute.
     */
    private final CampaignExecutionService executionService;
    private final CampaignService campaignService;

    /**
     * Validation is chained with then, so the context lookup is subscribed only after validation
     * completes empty; a bad schedule fails with 400 before any channel, agent or template step
     * runs. The lookup gets isBulk false and a count of 1.
     */
    @Override
    public Mono<Campaign> sendIndividual(QuickIndividualSendDto dto,
            Map<String, Object> agentAttributes,
            String channelValue) {

        return validateScheduleStructure(dto.getScheduledAt(), dto.getTipoProgramacion(), dto.getEndDate())
                .then(resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), false, 1))
                .flatMap(ctx -> {
                    // Copies the caller's variables into a new map so the header keys below do not
                    // change the DTO's own map; null variables start as an empty map.
                    Map<String, String> vars = dto.getVariables() != null
                            ? new HashMap<>(dto.getVariables())
                            : new HashMap<>();

                    // Each header value is added only when it is non-null, and it overwrites any
                    // variable of the same name that the caller sent.
                    if (dto.getHeaderMediaLink() != null) vars.put("HEADER_MEDIA_LINK", dto.getHeaderMediaLink());
                    if (dto.getHeaderMediaType() != null) vars.put("HEADER_MEDIA_TYPE", dto.getHeaderMediaType());
                    if (dto.getHeaderMediaFileName() != null) vars.put("HEADER_MEDIA_FILENAME", dto.getHeaderMediaFileName());

                    BulkRecipientDto br = new BulkRecipientDto();
                    br.setPhone(dto.getPhone());
                    br.setVariables(vars);

                    // The tuple order is agent, template, phone, channel; only the agent, template
                    // and channel ids go into the campaign, and the phone is used for the status
                    // check alone.
                    Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            List.of(br),
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    // scheduledAt is passed in two argument positions, once as the schedule time
                    // and once after the interval; endDate is forwarded as it is.
                    if (campaign.isScheduled()) {
                        String recurrenceType = resolveRecurrenceType(dto.getTipoProgramacion(), dto.getRecurrenceType());
                        return campaignService.createCampaignWithSchedule(
                                campaign,
                                dto.getScheduledAt(),
                                recurrenceType,
                                dto.getRecurrenceInterval(),
                                dto.getScheduledAt(),
                                dto.getEndDate()
                        );
                    }
                    return factoryService.prepareAndSave(campaign);
                })
                .flatMap(saved -> {
                    // A scheduled campaign is returned as saved, without running it and without
                    // recipient statuses.
                    if (saved.isScheduled()) return Mono.just(saved);
                    // After sending, the campaign is read again so the caller gets each
                    // recipient's stored message status, sent time and error fields.
                    return executionService.executeDirect(saved.getId())
                            .then(enrichWithStatuses(saved.getId()));
                })
                .doOnError(e ->
                        log.error("❌ [SERVICE] Error en envío rápido individual para {}: {}",
                                dto.getPhone(), e.getMessage()));
    }

    /**
     * Unlike the individual path, this one checks the recipient count against the sending phone's
     * daily limit before building the campaign.
     */
    @Override
    public Mono<Campaign> sendBulk(QuickBulkSendDto dto,
                                   Map<String, Object> agentAttributes,
                                   String channelValue) {

        // A null recipient list counts as 0; this count feeds both the agent processing and the
        // daily limit check.
        int count = dto.getRecipients() != null ? dto.getRecipients().size() : 0;

        return validateScheduleStructure(dto.getScheduledAt(), dto.getTipoProgramacion(), dto.getEndDate())
                .then(resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), true, count))
                .flatMap(ctx -> {
                    BusinessPhone phone = ctx.getT3();

                    // A phone with no daily limit is rejected with 422 before the count is
                    // compared, so the comparison below never unboxes null.
                    if (phone.getDailyLimit() == null) {
                        return Mono.error(new CustomException(
                                "El número '" + phone.getName() + "' no ha sido sincronizado con Meta correctamente. " +
                                        "Verifique el token de la cuenta.",
                                HttpStatus.UNPROCESSABLE_ENTITY));
                    }
                    // The comparison is strict: with a daily limit of 1000, 1000 recipients pass
                    // and 1001 fail with 422.
                    if (count > phone.getDailyLimit()) {
                        return Mono.error(new CustomException(
                                "La cantidad de destinatarios (" + count +
                                        ") supera el límite diario del número (" + phone.getDailyLimit() + ")",
                                HttpStatus.UNPROCESSABLE_ENTITY));
                    }

                    // Each recipient becomes a new BulkRecipientDto with its own copy of its
                    // variables, so the incoming recipient objects are not changed.
                    List<BulkRecipientDto> recipients = dto.getRecipients().stream()
                            .map(r -> {
                                BulkRecipientDto br = new BulkRecipientDto();
                                br.setPhone(r.getPhone());

                                Map<String, String> vars = r.getVariables() != null
                                        ? new HashMap<>(r.getVariables())
                                        : new HashMap<>();

                                // A recipient's own header value wins over the request-level one;
                                // for example, a recipient with no link takes the DTO's link,
                                // while a recipient with its own link keeps it.
                                String mediaLink = r.getHeaderMediaLink() != null ? r.getHeaderMediaLink() : dto.getHeaderMediaLink();
                                String mediaType = r.getHeaderMediaType() != null ? r.getHeaderMediaType() : dto.getHeaderMediaType();
                                String mediaFileName = r.getHeaderMediaFileName() != null ? r.getHeaderMediaFileName() : dto.getHeaderMediaFileName();

                                if (mediaLink != null) vars.put("HEADER_MEDIA_LINK", mediaLink);
                                if (mediaType != null) vars.put("HEADER_MEDIA_TYPE", mediaType);
                                if (mediaFileName != null) vars.put("HEADER_MEDIA_FILENAME", mediaFileName);

                                br.setVariables(vars);
                                return br;
                            })
                            .collect(Collectors.toList());

                    Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            recipients,
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    // Same scheduling branch as the individual send, using the bulk DTO's
                    // recurrence fields.
                    if (campaign.isScheduled()) {
                        String recurrenceType = resolveRecurrenceType(dto.getTipoProgramacion(), dto.getRecurrenceType());
                        return campaignService.createCampaignWithSchedule(
                                campaign,
                                dto.getScheduledAt(),
                                recurrenceType,
                                dto.getRecurrenceInterval(),
                                dto.getScheduledAt(),
                                dto.getEndDate()
                        );
                    }

                    return factoryService.prepareAndSave(campaign);
                })
                .flatMap(saved -> {
                    if (saved.isScheduled()) return Mono.just(saved);
                    // Immediate bulk campaigns run through execute and are then reloaded with
                    // recipient statuses, like the individual path.
                    return executionService.execute(saved.getId())
                            .then(enrichWithStatuses(saved.getId()));
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error en envío masivo rápido: {}", e.getMessage()));
    }

    /**
     * Does the same context resolution, limit checks and recipient building as sendBulk, but skips
     * schedule validation and always saves through factoryService, even when scheduledAt is set.
     * It does not run the campaign; executeBulk does that later with the returned id.
     */
    @Override
    public Mono<Campaign> prepareAndSaveBulk(QuickBulkSendDto dto, Map<String, Object> agentAttributes, String channelValue) {
        int count = dto.getRecipients() != null ? dto.getRecipients().size() : 0;

        return resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), true, count)
                .flatMap(ctx -> {
                    BusinessPhone phone = ctx.getT3();

                    if (phone.getDailyLimit() == null) {
                        return Mono.error(new CustomException(
                                "El número '" + phone.getName() + "' no ha sido sincronizado con Meta correctamente. " +
                                        "Verifique el token de la cuenta.",
                                HttpStatus.UNPROCESSABLE_ENTITY));
                    }
                    if (count > phone.getDailyLimit()) {
                        return Mono.error(new CustomException(
                                "La cantidad de destinatarios (" + count +
                                        ") supera el límite diario del número (" + phone.getDailyLimit() + ")",
                                HttpStatus.UNPROCESSABLE_ENTITY));
                    }

                    List<BulkRecipientDto> recipients = dto.getRecipients().stream()
                            .map(r -> {
                                BulkRecipientDto br = new BulkRecipientDto();
                                br.setPhone(r.getPhone());

                                Map<String, String> vars = r.getVariables() != null
                                        ? new HashMap<>(r.getVariables())
                                        : new HashMap<>();

                                String mediaLink = r.getHeaderMediaLink() != null ? r.getHeaderMediaLink() : dto.getHeaderMediaLink();
                                String mediaType = r.getHeaderMediaType() != null ? r.getHeaderMediaType() : dto.getHeaderMediaType();
                                String mediaFileName = r.getHeaderMediaFileName() != null ? r.getHeaderMediaFileName() : dto.getHeaderMediaFileName();

                                if (mediaLink != null) vars.put("HEADER_MEDIA_LINK", mediaLink);
                                if (mediaType != null) vars.put("HEADER_MEDIA_TYPE", mediaType);
                                if (mediaFileName != null) vars.put("HEADER_MEDIA_FILENAME", mediaFileName);

                                br.setVariables(vars);
                                return br;
                            })
                            .collect(Collectors.toList());

                    Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            recipients,
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    return factoryService.prepareAndSave(campaign);
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error preparando campaña masiva: {}", e.getMessage()));
    }

    /**
     * Runs an already saved campaign by id and completes with no value; no statuses are read back,
     * unlike the immediate send paths.
     */
    @Override
    public Mono<Void> executeBulk(Long campaignId) {
        return executionService.execute(campaignId)
                .doOnError(e -> log.error("❌ [SERVICE] Error ejecutando campaña {}: {}", campaignId, e.getMessage()));
    }

    /**
     * Each step runs only after the one before succeeds. The channel must be ACTIVE, then the
     * agent is processed, then the template is looked up by name for the channel's business phone
     * and must be APPROVED, then that phone must be CONNECTED. The first failure ends the chain
     * with a CustomException carrying a 404 or 403 status.
     */
    private Mono<Tuple4<Agent, TemplateCatalog, BusinessPhone, Channel>> resolveSendContext(
            String channelValue,
            Map<String, Object> agentAttributes,
            String templateName,
            boolean isBulk,
            int count) {

        // next keeps only the first channel that matches the value; if none matches, the result is
        // a 404 error.
        return channelRepository.findByValue(channelValue).next()
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el canal: " + channelValue,
                        HttpStatus.NOT_FOUND)))
                .flatMap(channel -> {
                    if (!"ACTIVE".equals(channel.getStatus())) {
                        return Mono.error(new CustomException(
                                "El canal '" + channelValue + "' no está activo",
                                HttpStatus.FORBIDDEN));
                    }
                    // The agent step runs before the template lookup, so it has already happened
                    // when a missing or unapproved template later fails the request.
                    return agentService.processAgentSend(
                                    channel.getBusinessPhoneId(), agentAttributes, isBulk, count)
                            .flatMap(agent ->
                                    templateCatalogService.findByName(templateName, channel.getBusinessPhoneId())
                                            .switchIfEmpty(Mono.error(new CustomException(
                                                    "No se encontró la plantilla: " + templateName,
                                                    HttpStatus.NOT_FOUND)))
                                            .flatMap(template -> {
                                                if (!"APPROVED".equals(template.getStatus())) {
                                                    return Mono.error(new CustomException(
                                                            "La plantilla '" + templateName + "' no está aprobada por Meta",
                                                            HttpStatus.FORBIDDEN));
                                                }
                                                // There is no switchIfEmpty on this lookup, so if no
                                                // phone is found the tuple Mono completes empty
                                                // without an error.
                                                return businessPhoneService.findById(channel.getBusinessPhoneId())
                                                        .flatMap(phone -> {
                                                            if (!"CONNECTED".equals(phone.getStatus())) {
                                                                return Mono.error(new CustomException(
                                                                        "El número remitente asociado no está CONNECTED con Meta",
                                                                        HttpStatus.FORBIDDEN));
                                                            }
                                                            return Mono.just(Tuples.of(agent, template, phone, channel));
                                                        });
                                            })
                            );
                });
    }

    /**
     * A null scheduledAt means an immediate send, and nothing is checked. Any scheduledAt must be
     * in the future, or the request fails with 400. Only a RECURRENTE type also needs an endDate,
     * which must come after scheduledAt and after now; for other types endDate is not checked
     * here.
     */
    private Mono<Void> validateScheduleStructure(LocalDateTime scheduledAt,
                                                 TipoProgramacion tipoProgramacion,
                                                 LocalDateTime endDate) {
        if (scheduledAt == null) {
            return Mono.empty();
        }
        if (scheduledAt.isBefore(LocalDateTime.now())) {
            return Mono.error(new CustomException("scheduledAt debe ser una fecha futura", HttpStatus.BAD_REQUEST));
        }

        boolean isRecurrente = tipoProgramacion != null && tipoProgramacion == TipoProgramacion.RECURRENTE;
        if (isRecurrente) {
            if (endDate == null) {
                return Mono.error(new CustomException("Para programaciones recurrentes, endDate es obligatorio", HttpStatus.BAD_REQUEST));
            }
            // isAfter is strict, so an endDate equal to scheduledAt is rejected.
            if (!endDate.isAfter(scheduledAt)) {
                return Mono.error(new CustomException("endDate debe ser posterior a scheduledAt", HttpStatus.BAD_REQUEST));
            }
            // Checked separately from the scheduledAt comparison, because LocalDateTime.now() is
            // read again here.
            if (!endDate.isAfter(LocalDateTime.now())) {
                return Mono.error(new CustomException("endDate debe ser una fecha futura", HttpStatus.BAD_REQUEST));
            }
        }

        return Mono.empty();
    }

    /**
     * An explicit recurrence type wins and is upper-cased, so "weekly" becomes "WEEKLY" even when
     * the type is not RECURRENTE. Blank counts as missing. RECURRENTE with no type becomes
     * "DAILY", and anything else becomes "NONE".
     */
    private String resolveRecurrenceType(TipoProgramacion tipoProgramacion, String recurrenceType) {
        if (recurrenceType != null && !recurrenceType.isBlank()) {
            return recurrenceType.toUpperCase();
        }
        if (tipoProgramacion != null && tipoProgramacion == TipoProgramacion.RECURRENTE) {
            return "DAILY";
        }
        return "NONE";
    }

    /**
     * If the campaign id is not found, the result is empty and no statuses are loaded. Otherwise
     * each detail row becomes one RecipientStatusDto, and a campaign with no detail rows gets an
     * empty list.
     */
    private Mono<Campaign> enrichWithStatuses(Long campaignId) {
        return campaignRepository.findById(campaignId)
                .flatMap(campaign ->
                        campaignDetailRepository.findByCampaignId(campaignId)
                                .map(detail -> {
                                    // Only the phone, message status, sent time and error code and
                                    // description are copied from each detail row.
                                    RecipientStatusDto s = new RecipientStatusDto();
                                    s.setPhone(detail.getRecipientPhone());
                                    s.setMessageStatus(detail.getMessageStatus());
                                    s.setSentAt(detail.getSentAt());
                                    s.setErrorCode(detail.getErrorCode());
                                    s.setErrorDescription(detail.getErrorDescription());
                                    return s;
                                })
                                .collectList()
                                .doOnNext(campaign::setRecipientStatuses)
                                .thenReturn(campaign)
                );
    }
}
