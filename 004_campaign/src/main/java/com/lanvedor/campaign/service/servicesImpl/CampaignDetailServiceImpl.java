/*
 * Keeps one row per campaign message and updates it as delivery and reply events arrive. Plain
 * lookups pass straight to CampaignDetailRepository. Status changes go through updateDetailStatus,
 * which saves a history entry, runs a status-specific update query and, only when a row changed,
 * raises the campaign and client counters. Replies go through processRespondedLogic, which
 * resolves the campaign's business phone number through the template catalog, checks the
 * campaign's response condition, fills missing timestamps and raises the response counters. A
 * blank message id or phone returns an empty Mono without touching the repository.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.CampaignStatusCount;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.MessageStatusHistory;
import com.lanvedor.campaign.repository.CampaignDetailRepository;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.CampaignService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.service.services.MessageStatusHistoryService;
import com.lanvedor.campaign.utils.PhoneNumberUtil;

import java.time.LocalDateTime;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class CampaignDetailServiceImpl implements CampaignDetailService {

    private static final Logger log = LoggerFactory.getLogger(CampaignDetailServiceImpl.class);

    private final CampaignDetailRepository repository;
    private final CampaignRepository campaignRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    /**
     * Used both to reload the campaign by id plus business phone number and to raise the
     * campaign-level delivered, read, failed and responded counters.
     */
    private final CampaignService campaignService;
    private final BusinessPhoneService businessPhoneService;
    /**
     * Supplies the client lookup after a reply is saved and the per-client counters raised next to
     * each campaign counter.
     */
    private final ClientService clientService;
    private final MessageStatusHistoryService historyService;

    public CampaignDetailServiceImpl(final CampaignDetailRepository repository,
            final CampaignRepository campaignRepository,
            final TemplateCatalogRepository templateCatalogRepository,
            final CampaignService campaignService,
            final BusinessPhoneService businessPhoneService,
            final ClientService clientService,
            final MessageStatusHistoryService historyService) {
        this.repository = repository;
        this.campaignRepository = campaignRepository;
        this.templateCatalogRepository = templateCatalogRepository;
        this.campaignService = campaignService;
        this.businessPhoneService = businessPhoneService;
        this.clientService = clientService;
        this.historyService = historyService;
    }

    @Override
    public Flux<CampaignDetail> findByCampaignId(Long campaignId) {
        return repository.findByCampaignId(campaignId);
    }

    @Override
    public Mono<Long> countByCampaignId(Long campaignId) {
        return repository.countByCampaignId(campaignId);
    }

    @Override
    public Flux<CampaignDetail> findByCampaignIdPaged(Long campaignId, int limit, long offset) {
        return repository.findByCampaignIdPaged(campaignId, limit, offset);
    }

    @Override
    public Mono<CampaignDetail> findByMessageId(String messageId) {
        // A null or blank id yields an empty Mono, so callers see the same result as for an
        // unknown message and no query is sent.
        if (messageId == null || messageId.isBlank())
            return Mono.empty();
        return repository.findByMessageId(messageId);
    }

    @Override
    public Mono<CampaignDetail> save(CampaignDetail detail) {
        return repository.save(detail);
    }

    @Override
    public Mono<CampaignDetail> updateStatus(Long id, String status) {
        // Passes no error data or payload; an unknown id completes empty and no history entry is
        // written.
        return repository.findById(id)
                .flatMap(detail -> updateDetailStatus(detail, status, null, null));
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status) {
        if (messageId == null || messageId.isBlank())
            return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> updateDetailStatus(detail, status, null, null));
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status, String errorCode,
            String errorDescription) {
        // Forwards with a null raw payload, so the history entry stores no payload.
        return updateStatusByMessageId(messageId, status, errorCode, errorDescription, null);
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status, String errorCode,
            String errorDescription, JsonNode rawPayload) {
        if (messageId == null || messageId.isBlank())
            return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> updateDetailStatus(detail, status, errorCode, errorDescription, rawPayload));
    }

    @Override
    public Mono<CampaignDetail> markAsResponded(String messageId, String responseMessage, JsonNode rawPayload) {
        if (messageId == null || messageId.isBlank())
            return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> processRespondedLogic(detail, responseMessage, rawPayload));
    }

    @Override
    public Mono<CampaignDetail> markAsRespondedByPhone(String phone, String responseMessage, Long businessPhoneId) {
        if (phone == null || phone.isBlank())
            return Mono.empty();

        // The number is normalized before the lookup, so the same phone written in different
        // formats finds the same conversation; findLatestByConversationId uses the same step.
        String normalizedPhone = PhoneNumberUtil.validatePhoneNumber(phone);
        log.info("📨 [DETAIL] Buscando última conversación para {} en businessPhone {}", normalizedPhone, businessPhoneId);

        return repository.findLatestByConversationIdAndBusinessPhoneId(normalizedPhone, businessPhoneId)
                // Si no hay conversación activa, solo se registra una advertencia
                .switchIfEmpty(Mono.defer(() -> {
                    log.warn("⚠️ [DETAIL] No se encontró conversación activa para {} en businessPhone {}", normalizedPhone, businessPhoneId);
                    return Mono.empty();
                }))
                .flatMap(detail -> processRespondedLogic(detail, responseMessage, null));
    }

    private Mono<CampaignDetail> processRespondedLogic(CampaignDetail detail, String responseMessage,
            JsonNode rawPayload) {
        // Resolves the business phone number as active campaign, then its template, then the
        // business phone; if any step finds nothing, the whole result is empty and the detail is
        // not saved.
        return campaignRepository.findByIdActive(detail.getCampaignId())
                .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                        .flatMap(template -> businessPhoneService.findById(template.getBusinessPhoneId()))
                        .map(BusinessPhone::getPhoneNumber)
                        .flatMap(num -> campaignService.findById(detail.getCampaignId(), num)
                                .flatMap(camp -> {
                                    // Validar condiciones de respuesta si hay configuración en la campaña
                                    boolean shouldSave = camp.getRequiresResponse() != null && camp.getRequiresResponse();
                                    // Starts as true, so any reply qualifies when the campaign
                                    // does not require one, has no condition, or the reply text is
                                    // null.
                                    boolean matchesCondition = true;

                                    if (shouldSave && camp.getResponseCondition() != null
                                            && !camp.getResponseCondition().isBlank() && responseMessage != null) {
                                        String condition = camp.getResponseCondition();
                                        // With a "regex:" prefix, the rest of the condition is
                                        // compiled case-insensitive and matched with find, so it
                                        // only has to match part of the text: "regex:yes|si"
                                        // matches "Yes please". Any other condition is a
                                        // case-insensitive substring test: "confirm" matches "I
                                        // Confirm".
                                        if (condition.startsWith("regex:")) {
                                            try {
                                                String regex = condition.substring(6);
                                                matchesCondition = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
                                                        .matcher(responseMessage).find();
                                            } catch (Exception e) {
                                                log.error("❌ [DETAIL] Error evaluando regex '{}': {}", condition, e.getMessage());
                                                // An invalid pattern is logged and counted as a
                                                // non-match instead of failing the reply flow.
                                                matchesCondition = false;
                                            }
                                        } else {
                                            matchesCondition = responseMessage.toLowerCase()
                                                    .contains(condition.toLowerCase());
                                        }
                                    }

                                    // Si ya tiene información de respuesta y no debemos actualizar, salimos
                                    if (detail.getRespondedAt() != null && (!shouldSave || !matchesCondition)) {
                                        // An already answered detail is returned unchanged, with
                                        // no save and no counter increments, unless this reply is
                                        // required and matches; a second qualifying reply
                                        // overwrites the stored message and raises the counters
                                        // again.
                                        return Mono.just(detail);
                                    }

                                    // Only the first reply sets respondedAt, so later qualifying
                                    // replies keep the original time.
                                    if (detail.getRespondedAt() == null)
                                        detail.setRespondedAt(LocalDateTime.now());
                                    
                                    // The reply text and payload are stored only when the campaign
                                    // requires a reply and the text meets the condition; otherwise
                                    // only the timestamps change.
                                    if (shouldSave && matchesCondition && responseMessage != null) {
                                        detail.setResponseMessage(responseMessage);
                                        if (rawPayload != null)
                                            detail.setResponseRawPayload(rawPayload);
                                    }
                                    // A reply implies the message arrived and was read, so missing
                                    // delivered and read times are filled with now; the delivered
                                    // and read counters are not raised here.
                                    if (detail.getDeliveredAt() == null)
                                        detail.setDeliveredAt(LocalDateTime.now());
                                    if (detail.getReadAt() == null)
                                        detail.setReadAt(LocalDateTime.now());

                                    // After saving, the client is loaded and both response
                                    // counters run concurrently through Mono.when; if the client
                                    // is not found, the counters are skipped and the result is
                                    // empty even though the detail was saved.
                                    return repository.save(detail)
                                            .flatMap(saved -> clientService.findById(saved.getClientId())
                                                    .flatMap(client -> Mono.when(
                                                            campaignService.incrementRespondedCount(saved.getCampaignId()),
                                                            clientService.incrementResponseStats(client.getId())
                                                    ).thenReturn(saved)));
                                })));
    }

    private Mono<CampaignDetail> updateDetailStatus(CampaignDetail detail, String status, String errorCode,
            String errorDescription) {
        // Overload for callers without a raw payload.
        return updateDetailStatus(detail, status, errorCode, errorDescription, null);
    }

    private Mono<CampaignDetail> updateDetailStatus(CampaignDetail detail, String status, String errorCode,
            String errorDescription, JsonNode rawPayload) {
        // Captured before any update so the READ branch can tell whether the message had already
        // been counted as delivered.
        String previousStatus = detail.getMessageStatus();
        String messageId = detail.getMessageId();
        Long campaignId = detail.getCampaignId();
        Integer clientId = detail.getClientId();
        LocalDateTime now = LocalDateTime.now();

        log.info(" Actualizando estado de mensaje [ID: {}]: {} -> {} (Err: {})", messageId, previousStatus, status,
                errorCode);

        // Construir la entrada del historial
        MessageStatusHistory history = MessageStatusHistory.builder()
                .messageId(messageId)
                .status(status)
                .errorCode(errorCode)
                .errorDescription(errorDescription)
                .rawPayload(rawPayload)
                .build();

        // The closing pipeline saves the history entry, runs updateMono and subscribes sideEffects
        // only when it reports more than zero rows, so an update that changes nothing leaves the
        // counters alone. It then re-reads the detail by message id, falls back to the object
        // passed in, and logs and passes on any error.
        Mono<Integer> updateMono;
        Mono<Void> sideEffects;

        // DELIVERED sets the delivered time through its own update query and raises delivered
        // counters for both the campaign and the client.
        if ("DELIVERED".equals(status)) {
            updateMono = repository.updateToDeliveredByMessageId(messageId, now);
            sideEffects = Mono.when(
                    campaignService.incrementDeliveredCount(campaignId),
                    clientService.incrementDeliveredCount(clientId));
        } else if ("READ".equals(status)) {
            // A READ that does not follow DELIVERED also counts as a delivery, so delivered counts
            // never lag read counts: SENT to READ raises read and delivered, while DELIVERED to
            // READ raises only read.
            boolean wasNotDelivered = !"DELIVERED".equals(previousStatus);
            updateMono = repository.updateToReadByMessageId(messageId, now);

            if (wasNotDelivered) {
                sideEffects = Mono.when(
                        campaignService.incrementReadCount(campaignId),
                        campaignService.incrementDeliveredCount(campaignId),
                        clientService.incrementReadCount(clientId),
                        clientService.incrementDeliveredCount(clientId));
            } else {
                sideEffects = Mono.when(
                        campaignService.incrementReadCount(campaignId),
                        clientService.incrementReadCount(clientId));
            }
        } else if ("FAILED".equals(status)) {
            // A missing error code is stored as "UNKNOWN" and a missing description as an empty
            // string before the failed update.
            updateMono = repository.updateToFailedByMessageId(messageId, now,
                    errorCode != null ? errorCode : "UNKNOWN",
                    errorDescription != null ? errorDescription : "");
            sideEffects = Mono.when(
                    campaignService.incrementFailedCount(campaignId),
                    clientService.incrementFailedCount(clientId));
        } else {
            // Any other status, such as SENT or an unrecognized value, runs the sent update and
            // raises no counters.
            updateMono = repository.updateToSentByMessageId(messageId);
            sideEffects = Mono.empty();
        }

        // Ejecutar: primero guardar historial, luego actualizar el detalle, luego efectos secundarios
        return historyService.save(history)
                .then(updateMono)
                .flatMap(rows -> rows > 0 ? sideEffects.thenReturn(rows) : Mono.just(0))
                .then(repository.findByMessageId(messageId))
                .defaultIfEmpty(detail)
                .doOnError(
                        e -> log.error(" [DETAIL-ERROR] Error al actualizar estado para mensaje {}: {}", messageId,
                                e.getMessage()));

    }

    @Override
    public Mono<Long> countDelivered(Long campaignId) {
        // Counts only rows whose current status is exactly DELIVERED, so a message that later
        // moved to READ is counted by countRead instead.
        return repository.countByCampaignIdAndMessageStatus(campaignId, "DELIVERED");
    }

    @Override
    public Mono<Long> countRead(Long campaignId) {
        return repository.countByCampaignIdAndMessageStatus(campaignId, "READ");
    }

    @Override
    public Flux<CampaignStatusCount> countStatusByCampaignId(Long campaignId) {
        return repository.countStatusByCampaignId(campaignId);
    }

    @Override
    public Mono<CampaignDetail> findLatestByConversationId(String phone, Long businessPhoneId) {
        // Normalizes the phone the same way markAsRespondedByPhone does, so both paths look up the
        // same conversation key.
        return repository.findLatestByConversationIdAndBusinessPhoneId(
                PhoneNumberUtil.validatePhoneNumber(phone),
                businessPhoneId);
    }

    @Override
    public Mono<Boolean> claimContext(Long id) {
        // Returns true only when the repository reports at least one changed row, stamping the
        // claim with the current time; zero rows gives false.
        return repository.claimContext(id, LocalDateTime.now())
                .map(count -> count > 0);
    }

}
