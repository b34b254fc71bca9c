/*
 * Creates scheduled campaigns, either for one phone number or for a list of recipients, after a
 * chain of checks; any check can end the request with a CustomException that carries an HTTP
 * status. Both public methods run the same reactive pipeline. validateSchedule checks the dates
 * and recurrence settings. resolveSendContext finds the channel, agent, approved template and
 * connected sender phone. checkDailyCapacity compares the phone's daily limit with the messages
 * already scheduled, and only after that is a Campaign entity built and passed to
 * CampaignService.createCampaignWithSchedule, with buildVars merging header media fields into each
 * recipient's variables.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignService;
import com.lanvedor.campaign.service.services.ProgrammedSendService;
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
import reactor.util.function.Tuple3;
import reactor.util.function.Tuples;

/**
 * Implementación del servicio de campañas programadas.
 *
 * <p>Flujo de tres etapas previo a la creación de la campaña:
 * <ol>
 *   <li><b>validateSchedule</b> — verifica coherencia de fechas y tipo de recurrencia.</li>
 *   <li><b>resolveSendContext</b> — resuelve el Agent destino, valida la plantilla APPROVED
 *       y obtiene el BusinessPhone. Usa {@link AgentService} para el agente.</li>
 *   <li><b>checkDailyCapacity</b> — suma los mensajes ya scheduled para ese número
 *       en la fecha objetivo y rechaza si se excedería el dailyLimit.</li>
 * </ol>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProgrammedSendServiceImpl implements ProgrammedSendService {

    /**
     * Resolves the sending agent from the channel's business phone and the caller's attributes;
     * the result supplies the campaign's agentId.
     */
    private final AgentService agentService;
    /**
     * Used to look up a channel by its value, which leads to the business phone the send goes
     * through.
     */
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;
    private final BusinessPhoneService businessPhoneService;
    private final CampaignMapper mapper;
    private final CampaignService campaignService;
    /**
     * Used here only to sum the messages already scheduled for a phone.
     */
    private final CampaignRepository campaignRepository;

    // =========================================================================
    // ENVÍO INDIVIDUAL PROGRAMADO
    // =========================================================================
    @Override
    public Mono<CampaignResponseDto> createIndividualProgrammed(
            ProgrammedIndividualSendDto request,
            Map<String, Object> agentAttributes,
            String channelValue) {

        // The start date is also the send time: it is the moment checked for capacity and the
        // schedule passed to campaign creation.
        LocalDateTime scheduledAt = request.getStartDate();

        // validateSchedule emits either an error or an empty completion, so then() subscribes to
        // the lookups only after the schedule checks pass. Any error skips the later stages and
        // reaches doOnError. The individual path reports isBulk false and a count of 1.
        return validateSchedule(scheduledAt, request.getRecurrenceType(), request.getStartDate(), request.getEndDate(), request.getRecurrenceInterval())
                // Etapa 1: resolver agente, plantilla y número
                .then(resolveSendContext(channelValue, agentAttributes, request.getTemplateName(),
                        false, 1))
                // Etapa 2: validar cupo diario antes de crear
                .flatMap(ctx -> checkDailyCapacity(ctx.getT3(), scheduledAt, 1).thenReturn(ctx))
                // Etapa 3: crear campaña con un único destinatario
                .flatMap(ctx -> {
                    // The single phone becomes a one-element recipient list, so individual and
                    // bulk campaigns share the same Campaign shape.
                    BulkRecipientDto br = new BulkRecipientDto();
                    br.setPhone(request.getPhone());
                    br.setVariables(buildVars(request.getVariables(),
                            request.getHeaderMediaLink(), request.getHeaderMediaType(), request.getHeaderMediaFileName()));

                    // The entity takes the agent and template ids from the tuple's T1 and T2; T3,
                    // the phone, is needed only for the capacity check.
                    Campaign entity = Campaign.builder()
                            .agentId(ctx.getT1().getId())
                            .templateCatalogId(ctx.getT2().getId())
                            .isScheduled(true)
                            .seriesId(request.getSeriesId())
                            .parentId(request.getParentId())
                            .status("SCHEDULED")
                            .bulkRecipients(java.util.List.of(br))
                            .build();

                    // scheduledAt and startDate hold the same value here; both are passed along
                    // with the recurrence type and interval.
                    return campaignService.createCampaignWithSchedule(entity, scheduledAt, request.getRecurrenceType(), request.getRecurrenceInterval(),request.getStartDate(),request.getEndDate());
                })
                .map(mapper::toDto)
                .doOnError(e -> log.error("❌ [SERVICE] Error creando campaña individual programada: {}", e.getMessage()));
    }

    // =========================================================================
    // ENVÍO MASIVO PROGRAMADO
    // =========================================================================
    @Override
    public Mono<CampaignResponseDto> createBulkProgrammed(
            ProgrammedBulkSendDto request,
            Map<String, Object> agentAttributes,
            String channelValue) {

        // Number of recipients, or 0 when the list is null; the same number goes to the agent
        // lookup and to the daily capacity check.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;
        LocalDateTime scheduledAt = request.getStartDate();

        return validateSchedule(scheduledAt, request.getRecurrenceType(), request.getStartDate(), request.getEndDate(), request.getRecurrenceInterval())
                // Etapa 1: resolver agente, plantilla y número
                .then(resolveSendContext(channelValue, agentAttributes, request.getTemplateName(),
                        true, count))
                // Etapa 2: validar cupo diario para la cantidad completa de destinatarios
                .flatMap(ctx -> checkDailyCapacity(ctx.getT3(), scheduledAt, count).thenReturn(ctx))
                // Etapa 3: crear campaña con todos los destinatarios
                .flatMap(ctx -> {
                    // Each input recipient maps to one BulkRecipientDto, keeping the list order
                    // and any repeated phones as given.
                    List<BulkRecipientDto> recipients = request.getRecipients().stream()
                            .map(r -> {
                                BulkRecipientDto br = new BulkRecipientDto();
                                br.setPhone(r.getPhone());
                                // Each header media field falls back on its own. For example, a
                                // recipient that sets only a link keeps that link and still
                                // inherits the request's media type and file name.
                                String mediaLink     = r.getHeaderMediaLink()     != null ? r.getHeaderMediaLink()     : request.getHeaderMediaLink();
                                String mediaType     = r.getHeaderMediaType()     != null ? r.getHeaderMediaType()     : request.getHeaderMediaType();
                                String mediaFileName = r.getHeaderMediaFileName() != null ? r.getHeaderMediaFileName() : request.getHeaderMediaFileName();
                                br.setVariables(buildVars(r.getVariables(), mediaLink, mediaType, mediaFileName));
                                return br;
                            })
                            .collect(Collectors.toList());

                    // Same entity shape as the individual path; only the recipient list differs.
                    Campaign entity = Campaign.builder()
                            .agentId(ctx.getT1().getId())
                            .templateCatalogId(ctx.getT2().getId())
                            .isScheduled(true)
                            .seriesId(request.getSeriesId())
                            .parentId(request.getParentId())
                            .status("SCHEDULED")
                            .bulkRecipients(recipients)
                            .build();

                    return campaignService.createCampaignWithSchedule(entity, scheduledAt, request.getRecurrenceType(), request.getRecurrenceInterval(), request.getStartDate(), request.getEndDate());
                })
                .map(mapper::toDto)
                .doOnError(e -> log.error("❌ [SERVICE] Error creando campaña masiva programada: {}", e.getMessage()));
    }

    // =========================================================================
    // HELPERS PRIVADOS
    // =========================================================================

    /**
     * Resuelve Agent + TemplateCatalog(APPROVED) + BusinessPhone en una sola cadena.
     * Usa {@link AgentService#processAgentSend} para resolver el agente.
     *
     * @return Tuple3 con (Agent, TemplateCatalog, BusinessPhone)
     */
    private Mono<Tuple3<Agent, TemplateCatalog, BusinessPhone>> resolveSendContext(
            String channelValue,
            Map<String, Object> agentAttributes,
            String templateName,
            boolean isBulk,
            int count) {

        // findByValue can emit several channels, and next() keeps only the first; an empty result
        // becomes a NOT_FOUND error.
        return channelRepository.findByValue(channelValue)
                .next()
                .switchIfEmpty(Mono.error(new CustomException(
                        "No se encontró el canal: " + channelValue, HttpStatus.NOT_FOUND)))
                .flatMap(channel -> {
                    // The status comparison is exact and case-sensitive, so any status other than
                    // ACTIVE, including null, is refused with FORBIDDEN.
                    if (!"ACTIVE".equals(channel.getStatus())) {
                        return Mono.error(new CustomException(
                                "El canal '" + channelValue + "' no está activo", HttpStatus.FORBIDDEN));
                    }

                    // Agent resolution runs before the template lookup, so a missing template is
                    // reported only after processAgentSend has completed; isBulk and count are
                    // passed through unchanged.
                    return agentService.processAgentSend(
                                    channel.getBusinessPhoneId(), agentAttributes, isBulk, count)
                            .flatMap(agent ->
                                    templateCatalogService.findByName(templateName, channel.getBusinessPhoneId())
                                            .switchIfEmpty(Mono.error(new CustomException(
                                                    "Plantilla no encontrada: " + templateName,
                                                    HttpStatus.NOT_FOUND)))
                                            .flatMap(template -> {
                                                // Same exact-match rule: only the status APPROVED
                                                // lets the template through.
                                                if (!"APPROVED".equals(template.getStatus())) {
                                                    return Mono.error(new CustomException(
                                                            "La plantilla '" + templateName + "' no está aprobada por Meta",
                                                            HttpStatus.FORBIDDEN));
                                                }

                                                // The sender phone is the one linked to the channel,
                                                // the same id used to scope the template search.
                                                return businessPhoneService.findById(channel.getBusinessPhoneId())
                                                        .flatMap(phone -> {
                                                            // A phone that is not CONNECTED stops the send even
                                                            // when the channel and template are valid.
                                                            if (!"CONNECTED".equals(phone.getStatus())) {
                                                                return Mono.error(new CustomException(
                                                                        "El número remitente asociado no está CONNECTED con Meta",
                                                                        HttpStatus.FORBIDDEN));
                                                            }
                                                            // Tuple order (agent, template, phone) is what the
                                                            // callers read as getT1, getT2 and getT3.
                                                            return Mono.just(Tuples.of(agent, template, phone));
                                                        });
                                            })
                            );
                });
    }

    /**
     * Runs the checks in order and returns the first failure as an already-failed Mono with
     * BAD_REQUEST.
     */
    private Mono<Void> validateSchedule(LocalDateTime scheduledAt, String recurrenceType,
            LocalDateTime startDate, LocalDateTime endDate, Integer recurrenceInterval) {
        if (startDate == null) {
            return Mono.error(new CustomException(
                    "La fecha de inicio (startDate) es obligatoria", HttpStatus.BAD_REQUEST));
        }
        // Compared against the local clock when the public method is called, not when the result
        // is subscribed, so a start date even a second in the past is rejected.
        if (startDate.isBefore(LocalDateTime.now())) {
            return Mono.error(new CustomException(
                    "La fecha de inicio (startDate) debe ser en el futuro", HttpStatus.BAD_REQUEST));
        }

        // A null type, or NONE in any letter case, means a one-off send; in that case endDate and
        // recurrenceInterval are not checked.
        boolean isRecurrent = recurrenceType != null && !recurrenceType.equalsIgnoreCase("NONE");
        if (isRecurrent) {
            if (endDate == null) {
                return Mono.error(new CustomException(
                        "Para campañas recurrentes, endDate es obligatorio", HttpStatus.BAD_REQUEST));
            }
            // isAfter lets startDate equal endDate, so a recurrence whose start and end coincide
            // passes.
            if (startDate.isAfter(endDate)) {
                return Mono.error(new CustomException(
                        "La fecha de inicio (startDate) no puede ser posterior a la fecha de fin (endDate)", HttpStatus.BAD_REQUEST));
            }
            // CUSTOM_DAYS needs an interval of at least 1. For any other recurrent type the
            // interval is optional but must be positive if given, so another type with 0 fails
            // while the same type with null passes.
            if ("CUSTOM_DAYS".equalsIgnoreCase(recurrenceType)) {
                if (recurrenceInterval == null || recurrenceInterval <= 0) {
                    return Mono.error(new CustomException(
                            "Para campañas de tipo CUSTOM_DAYS, recurrenceInterval es obligatorio y debe ser mayor a 0", HttpStatus.BAD_REQUEST));
                }
            } else if (recurrenceInterval != null && recurrenceInterval <= 0) {
                return Mono.error(new CustomException(
                        "Si se proporciona recurrenceInterval, debe ser mayor a 0", HttpStatus.BAD_REQUEST));
            }
        }

        // Empty completion is the success signal that then() in the callers waits for.
        return Mono.empty();
    }

    /**
     * Valida que el número tenga capacidad diaria suficiente para el día del envío.
     * Suma los mensajes SCHEDULED de ese número + los nuevos mensajes solicitados.
     */
    private Mono<Void> checkDailyCapacity(BusinessPhone phone, LocalDateTime scheduledAt, int newCount) {
        // Fails with UNPROCESSABLE_ENTITY before any count is queried.
        if (phone.getDailyLimit() == null) {
            // Número sin metadata de Meta — no ha sido sincronizado
            return Mono.error(new CustomException(
                    "El número '" + phone.getName() + "' no ha sido sincronizado con Meta correctamente. " +
                            "Verifique el token de la cuenta.",
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }

        // A request larger than the whole daily limit is rejected without a query, since no
        // existing schedule could make it fit.
        if (newCount > phone.getDailyLimit()) {
            return Mono.error(new CustomException(
                    "La cantidad de destinatarios (" + newCount + ") supera el límite diario del número (" +
                            phone.getDailyLimit() + ")",
                    HttpStatus.UNPROCESSABLE_ENTITY));
        }

        // The query receives the phone id and the full scheduledAt; an empty result counts as 0
        // messages already scheduled.
        return campaignRepository
                .sumScheduledMessagesForPhoneOnDate(phone.getId(), scheduledAt)
                .defaultIfEmpty(0L)
                .flatMap(alreadyScheduled -> {
                    // Worked example: with a limit of 1000 and 950 already scheduled, a request
                    // for 30 gives 980 and passes, while a request for 60 gives 1010 and fails.
                    // Reaching exactly the limit is allowed, because only total > limit fails.
                    long total = alreadyScheduled + newCount;
                    if (total > phone.getDailyLimit()) {
                        return Mono.error(new CustomException(
                                String.format("Capacidad diaria insuficiente para %s. Ya hay %d mensajes programados " +
                                                "ese día, límite es %d y se solicitan %d más (total sería %d).",
                                        phone.getName(), alreadyScheduled, phone.getDailyLimit(), newCount, total),
                                HttpStatus.UNPROCESSABLE_ENTITY));
                    }
                    // Logged only after a successful capacity check, with the date part of
                    // scheduledAt.
                    log.info("✅ [CAPACITY] Número '{}': {}/{} mensajes programados para {}. Solicitando {} más.",
                            phone.getName(), alreadyScheduled, phone.getDailyLimit(),
                            scheduledAt.toLocalDate(), newCount);
                    return Mono.empty();
                });
    }

    /**
     * Builds one recipient's variable map: the template variables plus any header media values
     * under fixed keys.
     */
    private Map<String, String> buildVars(Map<String, String> variables,
            String headerMediaLink, String headerMediaType, String headerMediaFileName) {
        // Copies the input, so the caller's map is not modified; starts empty when variables is
        // null.
        Map<String, String> vars = variables != null ? new HashMap<>(variables) : new HashMap<>();
        // Header keys are written after the copy, so a non-null header value overwrites an entry
        // of the same name from variables, while a null header value leaves any existing entry in
        // place.
        if (headerMediaLink != null)     vars.put("HEADER_MEDIA_LINK",     headerMediaLink);
        if (headerMediaType != null)     vars.put("HEADER_MEDIA_TYPE",     headerMediaType);
        if (headerMediaFileName != null) vars.put("HEADER_MEDIA_FILENAME", headerMediaFileName);
        return vars;
    }
}
