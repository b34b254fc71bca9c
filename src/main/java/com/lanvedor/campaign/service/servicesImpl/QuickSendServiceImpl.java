/*
 * Creates and runs quick template-message campaigns, either for one phone number or for a list of
 * recipients, on the sender number tied to a channel. Each entry point first checks the schedule
 * dates, then calls resolveSendContext, which checks the channel and the agent, reserves instant
 * capacity and checks the template and the number's connection state, and returns them as a tuple.
 * The caller builds a campaign from that tuple and saves it, either with a schedule or ready to
 * run now. Unscheduled campaigns are then executed and returned reloaded with their recipient
 * statuses. The agent quota and the number's capacity are charged before later checks, and
 * releaseSend gives both back when a later step refuses. A non-blank idempotency key returns the
 * campaign already stored under it instead of creating a new one.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.BulkRecipientDto;
import com.lanvedor.campaign.dto.QuickBulkSendDto;
import com.lanvedor.campaign.dto.QuickIndividualSendDto;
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
import com.lanvedor.campaign.service.services.PhoneCapacityService;
import com.lanvedor.campaign.service.services.QuickSendService;
import com.lanvedor.campaign.service.services.TemplateCatalogService;
import com.lanvedor.campaign.utils.PhoneNumberUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.util.function.Tuple4;
import reactor.util.function.Tuples;

/**
 * Implementación de {@link QuickSendService}.
 *
 * Se apoya en:
 * <ul>
 *   <li>{@link AgentService} — sesión y permisos del agente</li>
 *   <li>{@link ChannelRepository} — resolución canal → número</li>
 *   <li>{@link TemplateCatalogService} — validación de plantilla</li>
 *   <li>{@link BusinessPhoneService} — estado CONNECTED del número</li>
 *   <li>{@link CampaignRepository} + {@link CampaignDetailRepository} — persistencia</li>
 *   <li>{@link CampaignExecutionService} — ejecución de la campaña</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class QuickSendServiceImpl implements QuickSendService {

    /**
     * Charges the agent's send quota in processAgentSend and gives it back in revertAgentSend when
     * a later step refuses the send.
     */
    private final AgentService agentService;
    private final CampaignRepository campaignRepository;
    private final CampaignDetailRepository campaignDetailRepository;
    private final ChannelRepository channelRepository;
    private final TemplateCatalogService templateCatalogService;
    private final BusinessPhoneService businessPhoneService;
    private final CampaignMapper mapper;
    private final CampaignFactoryService factoryService;
    private final CampaignExecutionService executionService;
    private final CampaignService campaignService;
    /**
     * Reserves instant capacity on a sender number for a message count; releaseSend passes a
     * negative count to give the reservation back.
     */
    private final PhoneCapacityService phoneCapacityService;

    @Override
    public Mono<Campaign> sendIndividual(
            final QuickIndividualSendDto dto,
            final Map<String, Object> agentAttributes,
            final String channelValue) {

        // Validar y normalizar número contra el país indicado antes que cualquier otra cosa.
        final String normalizedPhone = PhoneNumberUtil.validatePhoneNumber(dto.getPhone(), dto.getCountryCode());
        // A null result means the number is invalid for the country, so the request fails before
        // any lookup or reservation. The error details replace a null phone with an empty string
        // and a null country with "EC" because Map.of rejects null values.
        if (normalizedPhone == null) {
            return Mono.error(new CustomException(
                    "INVALID_PHONE",
                    "Número de teléfono inválido para el país indicado",
                    HttpStatus.BAD_REQUEST,
                    Map.of("phone", dto.getPhone() != null ? dto.getPhone() : "", "countryCode", dto.getCountryCode() != null ? dto.getCountryCode() : "EC")));
        }
        // The DTO is overwritten with the normalized number, so the recipient and the error log
        // below use it. This runs before the idempotency lookup, so a repeated request with an
        // invalid phone still fails.
        dto.setPhone(normalizedPhone);

        // A null or blank key counts as no key: nothing is looked up and nothing is stored on the
        // campaign.
        final String idempotencyKey = dto.getIdempotencyKey();

        // The schedule is checked before resolveSendContext, so a bad date fails before any agent
        // check or capacity reservation. The bulk send validates the schedule structure the same
        // way.
        final Mono<Campaign> createNew = validateScheduleStructure(dto.getScheduledAt(), dto.getTipoProgramacion(), dto.getEndDate())
                .then(resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), false, 1))
                .flatMap(ctx -> {
                    // The tuple from resolveSendContext is ordered agent, template, sender number,
                    // channel.
                    final TemplateCatalog catalog = ctx.getT2();

                    // The variables are copied so the header entries added below do not change the
                    // caller's map.
                    Map<String, String> vars = dto.getVariables() != null
                            ? new HashMap<>(dto.getVariables())
                            : new HashMap<>();

                    // Each header entry is written only when the request gives it, and it replaces
                    // any variable of the same name.
                    if (dto.getHeaderMediaLink() != null)     vars.put("HEADER_MEDIA_LINK", dto.getHeaderMediaLink());
                    if (dto.getHeaderMediaType() != null)     vars.put("HEADER_MEDIA_TYPE", dto.getHeaderMediaType());
                    if (dto.getHeaderMediaFileName() != null) vars.put("HEADER_MEDIA_FILENAME", dto.getHeaderMediaFileName());
                    // The request's header type wins over the template's. For example, a request
                    // with no type and a template of type "location" still takes the branch below.
                    final String finalHeaderType = dto.getHeaderMediaType() != null
                            ? dto.getHeaderMediaType()
                            : catalog.getHeaderType();
                    // For a location header the type is stored as upper-case "LOCATION", and each
                    // coordinate or label from the template fills its key only when the caller has
                    // not supplied it. For example, a caller-given HEADER_LOCATION_LAT is kept
                    // while the template's longitude is added.
                    if ("LOCATION".equalsIgnoreCase(finalHeaderType)) {
                        vars.put("HEADER_MEDIA_TYPE", "LOCATION");
                        if (!vars.containsKey("HEADER_LOCATION_LAT")  && catalog.getHeaderLocationLat() != null)     vars.put("HEADER_LOCATION_LAT",  catalog.getHeaderLocationLat());
                        if (!vars.containsKey("HEADER_LOCATION_LON")  && catalog.getHeaderLocationLon() != null)     vars.put("HEADER_LOCATION_LON",  catalog.getHeaderLocationLon());
                        if (!vars.containsKey("HEADER_LOCATION_NAME") && catalog.getHeaderLocationName() != null)    vars.put("HEADER_LOCATION_NAME", catalog.getHeaderLocationName());
                        if (!vars.containsKey("HEADER_LOCATION_ADDRESS") && catalog.getHeaderLocationAddress() != null) vars.put("HEADER_LOCATION_ADDRESS", catalog.getHeaderLocationAddress());
                    }

                    // A one-element recipient list lets the same mapper call build individual and
                    // bulk campaigns.
                    BulkRecipientDto br = new BulkRecipientDto();
                    br.setPhone(dto.getPhone());
                    br.setVariables(vars);

                    Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            List.of(br),
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    // The key is stored on the campaign so that a repeated request finds this
                    // campaign through findByIdempotencyKey.
                    if (idempotencyKey != null && !idempotencyKey.isBlank()) {
                        campaign.setIdempotencyKey(idempotencyKey);
                    }

                    // A campaign that reports itself as scheduled is stored together with its
                    // schedule and is not executed now. scheduledAt is passed in two argument
                    // positions.
                    if (campaign.isScheduled()) {
                        final String recurrenceType = resolveRecurrenceType(dto.getTipoProgramacion(), dto.getRecurrenceType());
                        return campaignService.createCampaignWithSchedule(
                                campaign,
                                dto.getScheduledAt(),
                                recurrenceType,
                                dto.getRecurrenceInterval(),
                                dto.getScheduledAt(),
                                dto.getEndDate());
                    }
                    // An unscheduled campaign is prepared and saved so it can be executed right
                    // after.
                    return factoryService.prepareAndSave(campaign);
                })
                .flatMap(saved -> {
                    // A scheduled campaign is returned as saved, without execution or status
                    // loading.
                    if (saved.isScheduled()) return Mono.just(saved);
                    // The individual send waits for executeDirect to finish and then reloads the
                    // campaign, so the returned statuses reflect the attempt just made.
                    return executionService.executeDirect(saved.getId())
                            .then(enrichWithStatuses(saved.getId()));
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error en envío rápido individual para {}: {}",
                        dto.getPhone(), e.getMessage()));

        // The stored campaign is looked up first, and createNew is used only when nothing is
        // found. A match is returned exactly as stored, without recipient statuses attached.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            return campaignRepository.findByIdempotencyKey(idempotencyKey)
                    .doOnNext(existing -> log.info(
                            "♻️ [IDEMPOTENCY] Envío individual ya procesado (key={}), devolviendo campaña existente id={}",
                            idempotencyKey, existing.getId()))
                    .switchIfEmpty(createNew);
        }

        return createNew;
    }

    @Override
    public Mono<Campaign> sendBulk(
            final QuickBulkSendDto dto,
            final Map<String, Object> agentAttributes,
            final String channelValue) {

        // A null recipient list gives a count of zero. The count is the submitted size, taken
        // before invalid numbers are dropped, and it is used both for the reservation and for the
        // daily-limit check.
        final int count = dto.getRecipients() != null ? dto.getRecipients().size() : 0;
        final String idempotencyKey = dto.getIdempotencyKey();

        // Mono.defer turns the CustomException that buildRecipientList throws into an error
        // signal, so the onErrorResume after it releases the reservation. Errors raised inside
        // resolveSendContext are released there and never reach that handler, so no release
        // happens twice.
        final Mono<Campaign> createNew = validateScheduleStructure(dto.getScheduledAt(), dto.getTipoProgramacion(), dto.getEndDate())
                .then(resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), true, count))
                .flatMap(ctx -> Mono.defer(() -> {
                    final BusinessPhone phone = ctx.getT3();

                    // The daily limit is checked against the whole count only after capacity is
                    // reserved, so a refusal here goes through releaseSend. For example, a limit
                    // of 500 and 600 recipients fails with RECIPIENTS_EXCEED_DAILY_LIMIT and gives
                    // back 600.
                    if (phone.getDailyLimit() != null && count > phone.getDailyLimit()) {
                        return Mono.error(new CustomException(
                                "RECIPIENTS_EXCEED_DAILY_LIMIT",
                                "La cantidad de destinatarios (" + count + ") supera el límite diario del número (" + phone.getDailyLimit() + ")",
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                Map.of("phoneName", phone.getName(), "dailyLimit", phone.getDailyLimit(), "requested", count)));
                    }

                    // This can throw when no recipient has a valid number, and the release above
                    // then applies.
                    final List<BulkRecipientDto> recipients = buildRecipientList(dto, ctx.getT2());

                    final Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            recipients,
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    if (idempotencyKey != null && !idempotencyKey.isBlank()) {
                        campaign.setIdempotencyKey(idempotencyKey);
                    }

                    if (campaign.isScheduled()) {
                        final String recurrenceType = resolveRecurrenceType(dto.getTipoProgramacion(), dto.getRecurrenceType());
                        return campaignService.createCampaignWithSchedule(
                                campaign,
                                dto.getScheduledAt(),
                                recurrenceType,
                                dto.getRecurrenceInterval(),
                                dto.getScheduledAt(),
                                dto.getEndDate());
                    }
                    return factoryService.prepareAndSave(campaign);
                }).onErrorResume(e -> releaseSend(ctx.getT1().getId(), ctx.getT3().getId(), true, count, e)))
                .flatMap(saved -> {
                    // Scheduled bulk campaigns are returned as saved and are not run now.
                    if (saved.isScheduled()) return Mono.just(saved);

                    // Execution is subscribed separately on the boundedElastic scheduler, and the
                    // response does not wait for it. Its failures are only logged and never reach
                    // the caller.
                    executionService.execute(saved.getId())
                            .subscribeOn(Schedulers.boundedElastic())
                            .doOnError(e -> log.error(
                                    "❌ [SERVICE] Error ejecutando envío masivo en background campaignId={}: {}",
                                    saved.getId(), e.getMessage()))
                            .subscribe();

                    // Because execution runs separately, the statuses loaded here are whatever is
                    // stored at this moment, not the final outcome of the send.
                    return enrichWithStatuses(saved.getId());
                })
                .doOnError(e -> log.error("❌ [SERVICE] Error en envío masivo rápido: {}", e.getMessage()));

        // A repeated bulk request with the same key returns the stored campaign and does not
        // reserve capacity again.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            return campaignRepository.findByIdempotencyKey(idempotencyKey)
                    .doOnNext(existing -> log.info(
                            "♻️ [IDEMPOTENCY] Envío masivo ya procesado (key={}), devolviendo campaña existente id={}",
                            idempotencyKey, existing.getId()))
                    .switchIfEmpty(createNew);
        }

        return createNew;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Envío bulk en dos fases — preparar y guardar, luego ejecutar
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public Mono<Campaign> prepareAndSaveBulk(
            final QuickBulkSendDto dto,
            final Map<String, Object> agentAttributes,
            final String channelValue) {

        // First phase of a two-step bulk send: it runs the same checks and reservation as sendBulk
        // and saves the campaign, but it never executes it, never calls createCampaignWithSchedule
        // and never sets an idempotency key. The caller later runs the saved campaign with
        // executeBulk.
        final int count = dto.getRecipients() != null ? dto.getRecipients().size() : 0;

        return validateScheduleStructure(dto.getScheduledAt(), dto.getTipoProgramacion(), dto.getEndDate())
                .then(resolveSendContext(channelValue, agentAttributes, dto.getTemplateName(), true, count))
                .flatMap(ctx -> Mono.defer(() -> {
                    final BusinessPhone phone = ctx.getT3();

                    if (phone.getDailyLimit() != null && count > phone.getDailyLimit()) {
                        return Mono.error(new CustomException(
                                "RECIPIENTS_EXCEED_DAILY_LIMIT",
                                "La cantidad de destinatarios (" + count + ") supera el límite diario del número (" + phone.getDailyLimit() + ")",
                                HttpStatus.UNPROCESSABLE_ENTITY,
                                Map.of("phoneName", phone.getName(), "dailyLimit", phone.getDailyLimit(), "requested", count)));
                    }

                    // This can throw when every number is invalid; the defer and onErrorResume
                    // around it release the reservation.
                    final List<BulkRecipientDto> recipients = buildRecipientList(dto, ctx.getT2());
                    final Campaign campaign = mapper.buildQuickCampaign(
                            ctx.getT1().getId(),
                            ctx.getT2().getId(),
                            recipients,
                            dto.getScheduledAt(),
                            ctx.getT4().getId());

                    // The campaign is always saved through the factory path here, even when
                    // scheduledAt is set.
                    return factoryService.prepareAndSave(campaign);
                }).onErrorResume(e -> releaseSend(ctx.getT1().getId(), ctx.getT3().getId(), true, count, e)))
                .doOnError(e -> log.error("❌ [SERVICE] Error preparando campaña masiva: {}", e.getMessage()));
    }

    @Override
    public Mono<Void> executeBulk(final Long campaignId) {
        // Unlike sendBulk, this waits for execution to finish and reports only completion or
        // failure; any value produced by execution is discarded.
        return executionService.execute(campaignId)
                .doOnError(e -> log.error(
                        "❌ [SERVICE] Error ejecutando campaña {}: {}", campaignId, e.getMessage()))
                .then();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Pipeline compartido de validación
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Ejecuta la cadena completa de validación de la request de envío:
     * canal → agente (sesión + permisos) → reserva de capacidad → plantilla aprobada → número CONNECTED.
     * Cada paso lanza {@link com.lanvedor.campaign.exceptions.CustomException}
     * con código y HTTP status apropiado si la precondición no se cumple.
     */
    private Mono<Tuple4<Agent, TemplateCatalog, BusinessPhone, Channel>> resolveSendContext(
            final String channelValue,
            final Map<String, Object> agentAttributes,
            final String templateName,
            final boolean isBulk,
            final int count) {

        // The channel is found by its value; an unknown value fails with CHANNEL_NOT_FOUND before
        // the agent or capacity is touched.
        return channelRepository.findOneByValue(channelValue)
                .switchIfEmpty(Mono.error(new CustomException(
                        "CHANNEL_NOT_FOUND",
                        "No se encontró el canal: " + channelValue,
                        HttpStatus.NOT_FOUND,
                        Map.of("channelValue", channelValue))))
                .flatMap(channel -> {
                    // The status must equal "ACTIVE" exactly, so a different case or a null status
                    // is refused with CHANNEL_INACTIVE.
                    if (!"ACTIVE".equals(channel.getStatus())) {
                        return Mono.error(new CustomException(
                                "CHANNEL_INACTIVE",
                                "El canal '" + channelValue + "' no está activo",
                                HttpStatus.FORBIDDEN,
                                Map.of("channelValue", channelValue)));
                    }
                    // The order matters. Agent session and permissions are checked first, then
                    // capacity for count messages is reserved on the sender number, and only after
                    // that are the template and connection state checked. A later refusal gives
                    // back what was charged.
                    return agentService.processAgentSend(
                                    channel.getBusinessPhoneId(), agentAttributes, isBulk, count)
                            .flatMap(agent -> phoneCapacityService
                                    .validateAndReserveInstant(channel.getBusinessPhoneId(), count)
                                    .onErrorResume(e -> agentService.revertAgentSend(agent.getId(), isBulk, false, count)
                                            .then(Mono.error(e)))
                                    .thenReturn(agent))
                            .flatMap(agent ->
                                    templateCatalogService
                                            .findByName(templateName, channel.getBusinessPhoneId())
                                            .switchIfEmpty(Mono.error(new CustomException(
                                                    "TEMPLATE_NOT_FOUND",
                                                    "No se encontró la plantilla: " + templateName,
                                                    HttpStatus.NOT_FOUND,
                                                    Map.of("templateName", templateName))))
                                            .flatMap(template -> {
                                                // The template status must equal "APPROVED" exactly;
                                                // the error is still inside the handler that
                                                // releases the reservation.
                                                if (!"APPROVED".equals(template.getStatus())) {
                                                    return Mono.error(new CustomException(
                                                            "TEMPLATE_NOT_APPROVED",
                                                            "La plantilla '" + templateName + "' no está aprobada por Meta",
                                                            HttpStatus.FORBIDDEN,
                                                            Map.of("templateName", templateName, "status", template.getStatus())));
                                                }
                                                return businessPhoneService
                                                        .findById(channel.getBusinessPhoneId())
                                                        .flatMap(phone -> {
                                                            // The sender number must report exactly "CONNECTED";
                                                            // otherwise PHONE_NOT_CONNECTED is raised and the
                                                            // reservation is released.
                                                            if (!"CONNECTED".equals(phone.getStatus())) {
                                                                return Mono.error(new CustomException(
                                                                        "PHONE_NOT_CONNECTED",
                                                                        "El número remitente asociado no está CONNECTED con Meta",
                                                                        HttpStatus.FORBIDDEN,
                                                                        Map.of("phoneName", phone.getName(), "status", phone.getStatus())));
                                                            }
                                                            // The tuple order here fixes the getT1 to getT4
                                                            // positions that the callers read.
                                                            return Mono.just(Tuples.of(agent, template, phone, channel));
                                                        });
                                            })
                                            .onErrorResume(e -> releaseSend(agent.getId(), channel.getBusinessPhoneId(), isBulk, count, e)));
                });
    }

    /**
     * Gives back the agent's instant quota and the sender number's instant capacity charged for a
     * send that is refused afterwards, then passes the refusal on. A negative count given to
     * validateAndReserveInstant lowers the number's instant counter.
     */
    private <T> Mono<T> releaseSend(final Long agentId, final Long businessPhoneId, final boolean isBulk,
            final int count, final Throwable error) {
        // The agent quota is reverted before capacity is released, and only then is the original
        // error re-emitted. If either revert fails, that failure replaces the original error.
        return agentService.revertAgentSend(agentId, isBulk, false, count)
                .then(phoneCapacityService.validateAndReserveInstant(businessPhoneId, -count))
                .then(Mono.error(error));
    }

    /**
     * Valida la estructura de programación antes de resolver recursos pesados.
     * Solo verifica relaciones entre fechas y campos obligatorios por tipo — sin dependencias externas.
     */
    private Mono<Void> validateScheduleStructure(
            final LocalDateTime scheduledAt,
            final TipoProgramacion tipoProgramacion,
            final LocalDateTime endDate) {

        // No scheduledAt means an immediate send, so there is nothing to check.
        if (scheduledAt == null) return Mono.empty();

        // The comparison uses the server's local clock through LocalDateTime.now(), with no time
        // zone applied.
        if (scheduledAt.isBefore(LocalDateTime.now())) {
            return Mono.error(new CustomException(
                    "SCHEDULED_DATE_PAST",
                    "scheduledAt debe ser una fecha futura",
                    HttpStatus.BAD_REQUEST,
                    Map.of("scheduledAt", scheduledAt.toString(), "now", LocalDateTime.now().toString())));
        }

        // Only RECURRENTE needs an end date; a null or other tipoProgramacion skips the end-date
        // checks.
        final boolean isRecurrente = tipoProgramacion == TipoProgramacion.RECURRENTE;

        if (isRecurrente) {
            if (endDate == null) {
                return Mono.error(new CustomException(
                        "RECURRENT_END_DATE_REQUIRED",
                        "Para programaciones recurrentes, endDate es obligatorio",
                        HttpStatus.BAD_REQUEST,
                        Map.of("recurrenceType", tipoProgramacion.name())));
            }
            // An end date equal to the start is refused too. For example, scheduledAt 10:00 with
            // endDate 10:00 fails with END_DATE_BEFORE_START.
            if (!endDate.isAfter(scheduledAt)) {
                return Mono.error(new CustomException(
                        "END_DATE_BEFORE_START",
                        "endDate debe ser posterior a scheduledAt",
                        HttpStatus.BAD_REQUEST,
                        Map.of("startDate", scheduledAt.toString(), "endDate", endDate.toString())));
            }
            if (!endDate.isAfter(LocalDateTime.now())) {
                return Mono.error(new CustomException(
                        "SCHEDULED_DATE_PAST",
                        "endDate debe ser una fecha futura",
                        HttpStatus.BAD_REQUEST,
                        Map.of("scheduledAt", endDate.toString(), "now", LocalDateTime.now().toString())));
            }
        }
        // Si no es recurrente, endDate no se valida.

        return Mono.empty();
    }

    /**
     * Deriva el recurrenceType de la campaña: usa el valor explícito si viene informado,
     * si no, lo obtiene a partir del tipoProgramacion.
     */
    private String resolveRecurrenceType(final TipoProgramacion tipoProgramacion, final String recurrenceTypeOverride) {
        // A non-blank explicit value wins and is upper-cased, so "weekly" becomes "WEEKLY".
        if (recurrenceTypeOverride != null && !recurrenceTypeOverride.isBlank()) {
            return recurrenceTypeOverride.toUpperCase();
        }
        // Without an explicit value, a RECURRENTE schedule defaults to "DAILY" and every other
        // case gives "NONE".
        if (tipoProgramacion == TipoProgramacion.RECURRENTE) return "DAILY";
        return "NONE";
    }

    /**
     * Normaliza todos los números de teléfono antes de construir la lista de destinatarios.
     * Los números que no pueden normalizarse se excluyen del envío y se loguean.
     * Lanza CustomException si ningún número es válido.
     */
    private List<BulkRecipientDto> buildRecipientList(final QuickBulkSendDto dto, final TemplateCatalog catalog) {
        // Invalid numbers are gathered from inside the stream's map step, which relies on the
        // stream being sequential as created here.
        final List<Map<String, String>> skippedPhones = new ArrayList<>();
        final List<BulkRecipientDto> recipients = dto.getRecipients().stream()
                .map(r -> {
                    final String normalizedPhone = PhoneNumberUtil.validatePhoneNumber(
                            r.getPhone(), r.getCountryCode());
                    if (normalizedPhone == null) {
                        final String reason = PhoneNumberUtil.getInvalidReason(r.getPhone(), r.getCountryCode());
                        // The reason comes from PhoneNumberUtil for the raw phone and country, and
                        // each skipped number is recorded once in input order.
                        skippedPhones.add(Map.of("phone", r.getPhone() != null ? r.getPhone() : "", "reason", reason));
                        return null;
                    }

                    BulkRecipientDto br = new BulkRecipientDto();
                    br.setPhone(normalizedPhone);

                    Map<String, String> vars = r.getVariables() != null
                            ? new HashMap<>(r.getVariables())
                            : new HashMap<>();

                    // Each header field set on a recipient overrides the request-level value, and
                    // only fields left null fall back to it.
                    final String mediaLink     = r.getHeaderMediaLink()     != null ? r.getHeaderMediaLink()     : dto.getHeaderMediaLink();
                    final String mediaType     = r.getHeaderMediaType()     != null ? r.getHeaderMediaType()     : dto.getHeaderMediaType();
                    final String mediaFileName = r.getHeaderMediaFileName() != null ? r.getHeaderMediaFileName() : dto.getHeaderMediaFileName();

                    if (mediaLink != null)     vars.put("HEADER_MEDIA_LINK", mediaLink);
                    if (mediaType != null)     vars.put("HEADER_MEDIA_TYPE", mediaType);
                    if (mediaFileName != null) vars.put("HEADER_MEDIA_FILENAME", mediaFileName);
                    final String finalHeaderType = mediaType != null ? mediaType : catalog.getHeaderType();
                    // The location handling matches sendIndividual's, but it uses the resolved
                    // per-recipient media type.
                    if ("LOCATION".equalsIgnoreCase(finalHeaderType)) {
                        vars.put("HEADER_MEDIA_TYPE", "LOCATION");
                        if (!vars.containsKey("HEADER_LOCATION_LAT")  && catalog.getHeaderLocationLat() != null)     vars.put("HEADER_LOCATION_LAT",  catalog.getHeaderLocationLat());
                        if (!vars.containsKey("HEADER_LOCATION_LON")  && catalog.getHeaderLocationLon() != null)     vars.put("HEADER_LOCATION_LON",  catalog.getHeaderLocationLon());
                        if (!vars.containsKey("HEADER_LOCATION_NAME") && catalog.getHeaderLocationName() != null)    vars.put("HEADER_LOCATION_NAME", catalog.getHeaderLocationName());
                        if (!vars.containsKey("HEADER_LOCATION_ADDRESS") && catalog.getHeaderLocationAddress() != null) vars.put("HEADER_LOCATION_ADDRESS", catalog.getHeaderLocationAddress());
                    }
                    br.setVariables(vars);

                    // The recipient's context is copied over unchanged.
                    br.setContexto(r.getContexto());
                    return br;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // Excluded numbers are only logged; the send continues with the valid ones.
        if (!skippedPhones.isEmpty()) {
            log.warn("⚠️ [QUICK-BULK-SEND] {} número(s) inválido(s) excluido(s) del envío (canal={}, plantilla={}): {}",
                    skippedPhones.size(), dto.getCanal(), dto.getTemplateName(), skippedPhones);
        }

        // The method throws synchronously instead of returning an error Mono, so its callers wrap
        // it in Mono.defer. For example, three recipients that are all invalid fail with
        // INVALID_PHONE and list all three.
        if (recipients.isEmpty()) {
            throw new CustomException("INVALID_PHONE", "Ningún número de teléfono es válido para el país indicado",
                    HttpStatus.BAD_REQUEST, Map.of("invalidPhones", skippedPhones));
        }

        return recipients;
    }

    /**
     * Carga la campaña desde la BD junto con sus RecipientStatus y los embebe
     * en el objeto campaña antes de devolverlo.
     */
    private Mono<Campaign> enrichWithStatuses(final Long campaignId) {
        // An unknown campaign id gives an empty Mono. Otherwise every detail row is mapped to a
        // recipient status and attached to the campaign before it is returned.
        return campaignRepository.findById(campaignId)
                .flatMap(campaign ->
                        campaignDetailRepository.findByCampaignId(campaignId)
                                .map(mapper::toRecipientStatus)
                                .collectList()
                                .doOnNext(campaign::setRecipientStatuses)
                                .thenReturn(campaign));
    }
}
