/*
 * Creates scheduled campaigns for a single recipient or for a list of recipients, after a chain of
 * guards has passed. Each public method may first look up an existing campaign by idempotency key;
 * only when none is found does it run the creation pipeline. That pipeline runs in order: schedule
 * validation, then resolving channel, agent, template and sender phone into one tuple, then a
 * daily capacity check on the phone, then an agent quota step that depends on whether the start
 * date is today, and finally building and saving the campaign. After the save, the recipient count
 * is reserved against the phone for the start date. Each failing guard shown here ends the
 * pipeline with a CustomException that carries a code, an HTTP status and a detail map.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.CampaignResponseDto;
import com.lanvedor.campaign.dto.ProgrammedBulkSendDto;
import com.lanvedor.campaign.dto.ProgrammedIndividualSendDto;
import com.lanvedor.campaign.entity.Agent;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.Channel;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.mapper.CampaignMapper;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.ChannelRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignService;
import com.lanvedor.campaign.service.services.PhoneCapacityService;
import com.lanvedor.campaign.service.services.ProgrammedSendService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple4;
import reactor.util.function.Tuples;

/**
 * Holds no state beyond its injected collaborators. Lombok generates the constructor from the
 * final fields, so adding a field also adds a constructor argument.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProgrammedSendServiceImpl implements ProgrammedSendService {

    private final AgentService agentService;
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;
    private final BusinessPhoneService businessPhoneService;
    private final CampaignMapper campaignMapper;
    /**
     * campaignService saves the campaign together with its schedule. campaignRepository is only
     * queried here, for the idempotency lookup and the scheduled-message sum.
     */
    private final CampaignService campaignService;
    private final CampaignRepository campaignRepository;
    /**
     * Receives a reservation of the recipient count after each successful save.
     */
    private final PhoneCapacityService phoneCapacityService;

    /**
     * The start date serves both as the scheduled send time and as the recurrence start, and every
     * count in this path is fixed at one recipient.
     */
    @Override
    public Mono<CampaignResponseDto> createIndividualProgrammed(
            ProgrammedIndividualSendDto request, Map<String, Object> agentAttributes, String channelValue) {

        LocalDateTime scheduledAt = request.getStartDate();
        String idempotencyKey = request.getIdempotencyKey();

        // Nothing in this chain is subscribed yet; with a non-blank key it is subscribed only when
        // the lookup below finds no campaign. validateSchedule comes first, so a bad schedule
        // fails before the channel, agent or template lookups are subscribed.
        Mono<CampaignResponseDto> createNew = validateSchedule(request.getRecurrenceType(), request.getStartDate(), request.getEndDate(), request.getRecurrenceInterval())
                .then(resolveSendContext(channelValue, agentAttributes, request.getTemplateName(), false, 1))
                .flatMap(ctx -> checkDailyCapacity(ctx.getT3(), scheduledAt, 1).thenReturn(ctx))
                .flatMap(ctx -> {
                    LocalDate targetDate = scheduledAt.toLocalDate();
                    // Only a start date equal to the server's current date goes through
                    // processAgentSend; a later date is checked with validateFutureDateCapacity
                    // for that date instead. Past start times were already rejected by
                    // validateSchedule.
                    if (targetDate.equals(LocalDate.now())) {
                        return agentService.processAgentSend(ctx.getT1().getId(), false, true, 1)
                                .thenReturn(ctx);
                    } else {
                        return agentService.validateFutureDateCapacity(ctx.getT1(), targetDate, false, 1)
                                .thenReturn(ctx);
                    }
                })
                .flatMap(ctx -> {
                    // A null result means every required numbered variable is present. Otherwise
                    // the message names the first missing one, and the pipeline fails with 400.
                    String varError = validateTemplateVariables(ctx.getT2(), request.getVariables());
                    if (varError != null) {
                        return Mono.error(new CustomException("MISSING_TEMPLATE_VARIABLES", varError,
                                HttpStatus.BAD_REQUEST, Map.of("templateName", request.getTemplateName())));
                    }
                    return Mono.just(ctx);
                })
                .flatMap(ctx -> {
                    // The single recipient is wrapped in a one-element list, so the same campaign
                    // builder serves both paths, and the header media fields are folded into its
                    // variable map.
                    BulkRecipientDto br = new BulkRecipientDto();
                    br.setPhone(request.getPhone());
                    br.setVariables(buildVars(request.getVariables(), request.getHeaderMediaLink(),
                            request.getHeaderMediaType(), request.getHeaderMediaFileName()));
                    br.setContexto(request.getContexto());
                    // The tuple supplies the agent, template and channel ids. The phone, which is
                    // the third element, is not passed to the builder and is used only for the
                    // reservation below.
                    Campaign entity = campaignMapper.buildProgrammedCampaign(
                            ctx.getT1().getId(), ctx.getT2().getId(), List.of(br), request.getSeriesId(), request.getParentId(), ctx.getT4().getId(), idempotencyKey);
                    // The reservation is added only after the save succeeds. If the reservation
                    // itself fails, the saved campaign is not emitted and the error propagates to
                    // the caller.
                    return campaignService.createCampaignWithSchedule(
                            entity, scheduledAt, request.getRecurrenceType(), request.getRecurrenceInterval(), request.getStartDate(), request.getEndDate())
                            .flatMap(saved -> phoneCapacityService.addProgrammedReservation(ctx.getT3().getId(), 1, scheduledAt.toLocalDate())
                                    .thenReturn(saved));
                })
                .map(campaignMapper::toDto)
                .doOnError(e -> log.error("❌ [SERVICE] Error creando campaña individual programada: {}", e.getMessage()));

        // A null or blank key skips the lookup, so repeated keyless requests each create a new
        // campaign. With a key, an existing campaign is returned as it is, without re-running any
        // guard or capacity step.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            return campaignRepository.findByIdempotencyKey(idempotencyKey)
                    .map(existing -> {
                        log.info("♻️ [IDEMPOTENCY] Campaña individual ya existe para key {}, devolviendo resultado cacheado.", idempotencyKey);
                        return campaignMapper.toDto(existing);
                    })
                    .switchIfEmpty(createNew);
        }
        return createNew;
    }

    /**
     * Follows the individual path with the recipient count in place of one. Unlike that path, no
     * template-variable check runs here.
     */
    @Override
    public Mono<CampaignResponseDto> createBulkProgrammed(
            ProgrammedBulkSendDto request, Map<String, Object> agentAttributes, String channelValue) {

        // A null recipient list gives a count of zero, which adds nothing to the capacity totals
        // below.
        int count = request.getRecipients() != null ? request.getRecipients().size() : 0;
        LocalDateTime scheduledAt = request.getStartDate();
        String idempotencyKey = request.getIdempotencyKey();

        Mono<CampaignResponseDto> createNew = validateSchedule(request.getRecurrenceType(), request.getStartDate(), request.getEndDate(), request.getRecurrenceInterval())
                .then(resolveSendContext(channelValue, agentAttributes, request.getTemplateName(), true, count))
                .flatMap(ctx -> checkDailyCapacity(ctx.getT3(), scheduledAt, count).thenReturn(ctx))
                .flatMap(ctx -> {
                    LocalDate targetDate = scheduledAt.toLocalDate();
                    if (targetDate.equals(LocalDate.now())) {
                        return agentService.processAgentSend(ctx.getT1().getId(), true, true, count)
                                .thenReturn(ctx);
                    } else {
                        return agentService.validateFutureDateCapacity(ctx.getT1(), targetDate, true, count)
                                .thenReturn(ctx);
                    }
                })
                .flatMap(ctx -> {
                    // Each recipient's header media falls back to the request-level values, field
                    // by field.
                    List<BulkRecipientDto> recipients = buildRecipientList(request);
                    Campaign entity = campaignMapper.buildProgrammedCampaign(
                            ctx.getT1().getId(), ctx.getT2().getId(), recipients, request.getSeriesId(), request.getParentId(), ctx.getT4().getId(), idempotencyKey);
                    return campaignService.createCampaignWithSchedule(
                            entity, scheduledAt, request.getRecurrenceType(), request.getRecurrenceInterval(), request.getStartDate(), request.getEndDate())
                            .flatMap(saved -> phoneCapacityService.addProgrammedReservation(ctx.getT3().getId(), count, scheduledAt.toLocalDate())
                                    .thenReturn(saved));
                })
                .map(campaignMapper::toDto)
                .doOnError(e -> log.error("❌ [SERVICE] Error creando campaña masiva programada: {}", e.getMessage()));

        // Same idempotency rule as the individual path: with a key, an existing campaign
        // short-circuits every guard.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            return campaignRepository.findByIdempotencyKey(idempotencyKey)
                    .map(existing -> {
                        log.info("♻️ [IDEMPOTENCY] Campaña masiva ya existe para key {}, devolviendo resultado cacheado.", idempotencyKey);
                        return campaignMapper.toDto(existing);
                    })
                    .switchIfEmpty(createNew);
        }
        return createNew;
    }

    // ---------------------------------------------------------------
    // 🛡️ GUARDS
    // ---------------------------------------------------------------

    private Mono<Tuple4<Agent, TemplateCatalog, BusinessPhone, Channel>> resolveSendContext(
            String channelValue, Map<String, Object> agentAttributes, String templateName,
            boolean isBulk, int count) {

        // Resolves, in order, the channel by value, the agent, the template and the sender phone,
        // and fails at the first item that is missing or not ready. The status checks compare
        // exact, case-sensitive strings. The tuple order Agent, TemplateCatalog, BusinessPhone,
        // Channel is what callers read as getT1 through getT4.
        return channelRepository.findOneByValue(channelValue)
                .switchIfEmpty(Mono.error(new CustomException("CHANNEL_NOT_FOUND",
                        "No se encontró el canal: " + channelValue, HttpStatus.NOT_FOUND, Map.of("channelValue", channelValue))))
                .flatMap(channel -> {
                    if (!"ACTIVE".equals(channel.getStatus())) {
                        return Mono.error(new CustomException("CHANNEL_INACTIVE",
                                "El canal '" + channelValue + "' no está activo", HttpStatus.FORBIDDEN,
                                Map.of("channelValue", channelValue)));
                    }
                    // getOrCreateAgent is subscribed before the template and phone checks run, so
                    // its effects happen even when a later check fails. The template is looked up
                    // under the channel's business phone id, so a template with the same name on
                    // another phone does not match.
                    return agentService.getOrCreateAgent(channel.getBusinessPhoneId(), agentAttributes)
                            .flatMap(agent -> templateCatalogService
                                    .findByName(templateName, channel.getBusinessPhoneId())
                                    .switchIfEmpty(Mono.error(new CustomException("TEMPLATE_NOT_FOUND",
                                            "Plantilla no encontrada: " + templateName, HttpStatus.NOT_FOUND,
                                            Map.of("templateName", templateName))))
                                    .flatMap(template -> {
                                        if (!"APPROVED".equals(template.getStatus())) {
                                            return Mono.error(new CustomException("TEMPLATE_NOT_APPROVED",
                                                    "La plantilla '" + templateName + "' no está aprobada por Meta",
                                                    HttpStatus.FORBIDDEN,
                                                    Map.of("templateName", templateName, "status", template.getStatus())));
                                        }
                                        // If findById emits nothing, the result is empty rather
                                        // than an error, and the callers' later steps are skipped.
                                        return businessPhoneService.findById(channel.getBusinessPhoneId())
                                                .flatMap(phone -> {
                                                    if (!"CONNECTED".equals(phone.getStatus())) {
                                                        return Mono.error(new CustomException("PHONE_NOT_CONNECTED",
                                                                "El número remitente asociado no está CONNECTED con Meta",
                                                                HttpStatus.FORBIDDEN,
                                                                Map.of("phoneName", phone.getName(), "status", phone.getStatus())));
                                                    }
                                                    return Mono.just(Tuples.of(agent, template, phone, channel));
                                                });
                                    }));
                });
    }

    /**
     * Completes empty on success, so callers can chain with then(). Each rule returns its own
     * error as soon as it fails rather than collecting every problem.
     */
    private Mono<Void> validateSchedule(String recurrenceType, LocalDateTime startDate, LocalDateTime endDate, Integer recurrenceInterval) {
        // A missing start date reuses the SCHEDULED_DATE_PAST code, with its own message.
        if (startDate == null) {
            return Mono.error(new CustomException("SCHEDULED_DATE_PAST",
                    "La fecha de inicio (startDate) es obligatoria", HttpStatus.BAD_REQUEST, Map.of()));
        }
        // Compared with the server's LocalDateTime.now(), so a start even one second in the past
        // is rejected.
        if (startDate.isBefore(LocalDateTime.now())) {
            return Mono.error(new CustomException("SCHEDULED_DATE_PAST",
                    "La fecha de inicio (startDate) debe ser en el futuro", HttpStatus.BAD_REQUEST,
                    Map.of("scheduledAt", startDate.toString(), "now", LocalDateTime.now().toString())));
        }
        // Recurrence rules apply only when the type is non-null and is not NONE in any letter
        // case. For a one-off send, endDate and recurrenceInterval are not checked at all.
        boolean isRecurrent = recurrenceType != null && !recurrenceType.equalsIgnoreCase("NONE");
        if (isRecurrent) {
            if (endDate == null) {
                return Mono.error(new CustomException("RECURRENT_END_DATE_REQUIRED",
                        "Para campañas recurrentes, endDate es obligatorio", HttpStatus.BAD_REQUEST,
                        Map.of("recurrenceType", recurrenceType)));
            }
            // Equal start and end pass; only a start strictly after the end fails.
            if (startDate.isAfter(endDate)) {
                return Mono.error(new CustomException("END_DATE_BEFORE_START",
                        "La fecha de inicio (startDate) no puede ser posterior a la fecha de fin (endDate)",
                        HttpStatus.BAD_REQUEST,
                        Map.of("startDate", startDate.toString(), "endDate", endDate.toString())));
            }
            // CUSTOM_DAYS is matched ignoring case. For example, 'custom_days' with a null
            // interval fails, while any other recurring type passes with a null interval but fails
            // with 0 or a negative value.
            if ("CUSTOM_DAYS".equalsIgnoreCase(recurrenceType)) {
                if (recurrenceInterval == null || recurrenceInterval <= 0) {
                    return Mono.error(new CustomException("RECURRENCE_INTERVAL_REQUIRED",
                            "Para campañas de tipo CUSTOM_DAYS, recurrenceInterval es obligatorio y debe ser mayor a 0",
                            HttpStatus.BAD_REQUEST, Map.of("recurrenceType", recurrenceType)));
                }
            } else if (recurrenceInterval != null && recurrenceInterval <= 0) {
                return Mono.error(new CustomException("RECURRENCE_INTERVAL_REQUIRED",
                        "Si se proporciona recurrenceInterval, debe ser mayor a 0", HttpStatus.BAD_REQUEST,
                        Map.of("recurrenceInterval", recurrenceInterval)));
            }
        }
        return Mono.empty();
    }

    /**
     * Verifica la cuota diaria del número teniendo en cuenta envíos instantáneos y programados.
     * <ul>
     *   <li>La cuota total (programados + instantáneos de hoy + nuevos) no puede superar el límite.</li>
     *   <li>Si la fecha programada es hoy, los envíos instantáneos ya hechos ({@code dailyInstantSent}) cuentan contra la capacidad.</li>
     * </ul>
     * Se rechaza si {@code dailyLimit} es {@code null}, evitando programar sin cuota conocida.
     */
    private Mono<Void> checkDailyCapacity(BusinessPhone phone, LocalDateTime scheduledAt, int newCount) {
        // Checked first because the comparisons below unbox the limit, and a null would otherwise
        // throw NullPointerException.
        if (phone.getDailyLimit() == null) {
            return Mono.error(new CustomException("PHONE_NOT_SYNCED",
                    "El número '" + phone.getName() + "' no ha sido sincronizado con Meta correctamente. "
                            + "Verifique el token de la cuenta.",
                    HttpStatus.UNPROCESSABLE_ENTITY, Map.of("phoneName", phone.getName())));
        }
        // A request larger than the whole daily limit fails here, before the repository is
        // queried.
        if (newCount > phone.getDailyLimit()) {
            return Mono.error(new CustomException("RECIPIENTS_EXCEED_DAILY_LIMIT",
                    "La cantidad de destinatarios (" + newCount + ") supera el límite diario del número ("
                            + phone.getDailyLimit() + ")",
                    HttpStatus.UNPROCESSABLE_ENTITY,
                    Map.of("phoneName", phone.getName(), "dailyLimit", phone.getDailyLimit(), "requested", newCount)));
        }

        // Restar cuota usada hoy por envíos instantáneos
        boolean isToday = scheduledAt.toLocalDate().equals(LocalDate.now());
        // Instant sends count only when the scheduled date is today. For a future date they count
        // as zero, and so does a null counter.
        int instantSentToday = (isToday && phone.getDailyInstantSent() != null)
                ? phone.getDailyInstantSent() : 0;

        // The repository receives the full date-time, and an empty result counts as nothing
        // scheduled. The total is computed as a long.
        return campaignRepository.sumScheduledMessagesForPhoneOnDate(phone.getId(), scheduledAt)
                .defaultIfEmpty(0L)
                .flatMap(alreadyScheduled -> {
                    // Example: with a limit of 1000, 600 already scheduled, 300 instant sends
                    // today and 150 new, the total is 1050 and the request fails. The same request
                    // for tomorrow totals 750 and passes. A total exactly equal to the limit
                    // passes.
                    long total = alreadyScheduled + instantSentToday + newCount;
                    if (total > phone.getDailyLimit()) {
                        return Mono.error(new CustomException("PHONE_DAILY_LIMIT",
                                String.format("Capacidad diaria insuficiente para %s. Ya hay %d programados y %d instantáneos enviados hoy, límite es %d y se solicitan %d más (total sería %d).",
                                        phone.getName(), alreadyScheduled, instantSentToday, phone.getDailyLimit(), newCount, total),
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                Map.of("phoneName", phone.getName(), "dailyLimit", phone.getDailyLimit(),
                                        "programmedReserved", alreadyScheduled, "instantSentToday", instantSentToday,
                                        "requested", newCount, "total", total)));
                    }
                    log.info("✅ [CAPACITY] Número '{}': {}/{} mensajes para {} (programados={}, instantáneos hoy={}). Solicitando {} más.",
                            phone.getName(), total, phone.getDailyLimit(), scheduledAt.toLocalDate(),
                            alreadyScheduled, instantSentToday, newCount);
                    return Mono.empty();
                });
    }

    // ---------------------------------------------------------------
    // 🔨 HELPERS
    // ---------------------------------------------------------------

    private List<BulkRecipientDto> buildRecipientList(ProgrammedBulkSendDto request) {
        // Recipient order is kept. Each header media field falls back to the request value on its
        // own, so a recipient with only its own link still gets the request's type and file name.
        return request.getRecipients().stream().map(r -> {
            BulkRecipientDto br = new BulkRecipientDto();
            br.setPhone(r.getPhone());
            String mediaLink     = r.getHeaderMediaLink()     != null ? r.getHeaderMediaLink()     : request.getHeaderMediaLink();
            String mediaType     = r.getHeaderMediaType()     != null ? r.getHeaderMediaType()     : request.getHeaderMediaType();
            String mediaFileName = r.getHeaderMediaFileName() != null ? r.getHeaderMediaFileName() : request.getHeaderMediaFileName();
            br.setVariables(buildVars(r.getVariables(), mediaLink, mediaType, mediaFileName));
            // contexto has no request-level fallback; only the recipient's own value is used.
            br.setContexto(r.getContexto());
            return br;
        }).collect(Collectors.toList());
    }

    private Map<String, String> buildVars(Map<String, String> variables, String headerMediaLink,
                                           String headerMediaType, String headerMediaFileName) {
        // The caller's map is copied, so the request DTO is left unchanged. The header keys are
        // written after the copy, so they overwrite any user variable with the same name, and null
        // media values are left out rather than stored.
        Map<String, String> vars = variables != null ? new HashMap<>(variables) : new HashMap<>();
        if (headerMediaLink     != null) vars.put("HEADER_MEDIA_LINK",     headerMediaLink);
        if (headerMediaType     != null) vars.put("HEADER_MEDIA_TYPE",     headerMediaType);
        if (headerMediaFileName != null) vars.put("HEADER_MEDIA_FILENAME", headerMediaFileName);
        return vars;
    }

    private String validateTemplateVariables(TemplateCatalog template, Map<String, String> variables) {
        // A template without an array of components skips the check and counts as valid.
        if (template.getComponents() == null || !template.getComponents().isArray()) return null;
        Map<String, String> vars = variables != null ? variables : new HashMap<>();
        int headerVarCount = 0;
        int bodyVarCount   = 0;
        // Type and format are upper-cased, so matching ignores case, and a missing field reads as
        // an empty string that matches nothing. Only a HEADER with TEXT format contributes. If
        // several components share a type, the last one's count replaces the earlier ones.
        for (JsonNode comp : template.getComponents()) {
            String type = comp.path("type").asText("").toUpperCase();
            if ("HEADER".equals(type) && "TEXT".equals(comp.path("format").asText("").toUpperCase())) {
                headerVarCount = countMaxPlaceholder(comp.path("text").asText(""));
            } else if ("BODY".equals(type)) {
                bodyVarCount = countMaxPlaceholder(comp.path("text").asText(""));
            }
        }
        // The highest header index and the highest body index are added together and expected as
        // one run of keys starting at 1. For example, header 'Hi {{1}}' and body '{{1}} owes
        // {{2}}' give 1 + 2 = 3, so keys "1", "2" and "3" must all be non-blank.
        int totalRequired = headerVarCount + bodyVarCount;
        // Only the lowest missing key is reported. A null or empty variables map fails at key 1
        // whenever any placeholder exists.
        for (int i = 1; i <= totalRequired; i++) {
            String val = vars.get(String.valueOf(i));
            if (val == null || val.isBlank()) {
                return String.format(
                        "La plantilla '%s' requiere %d variable(s) de texto. Falta el valor para la variable {{%d}}. " +
                        "Completa todas las variables antes de programar el envío.",
                        template.getName(), totalRequired, i);
            }
        }
        return null;
    }

    /**
     * Returns the highest placeholder number, not the number of placeholders: 'Hi {{1}}, order
     * {{3}}' gives 3, and a repeated {{1}} alone gives 1. Text with no placeholders gives 0.
     */
    private int countMaxPlaceholder(String text) {
        if (text == null || text.isBlank()) return 0;
        Matcher m = Pattern.compile("\\{\\{(\\d+)}}").matcher(text);
        int max = 0;
        while (m.find()) {
            // A digit run too large for int makes parseInt throw NumberFormatException, which is
            // not caught here.
            int n = Integer.parseInt(m.group(1));
            if (n > max) max = n;
        }
        return max;
    }
}
