/*
 * Manages the per-recipient rows of a campaign: reads and counts by campaign, status updates keyed
 * by message id, and recording a recipient's reply. Status changes go through updateDetailStatus,
 * which writes a status history entry, saves the row, and bumps the matching campaign and client
 * counters only on the first transition into delivered, read or failed. Replies are located by
 * message id or by the latest conversation for a phone and business phone. They go through
 * processRespondedLogic, which resolves the campaign's business phone number to load its response
 * rules, decides whether to store the reply text, fills in missing delivered and read timestamps
 * and counts the first reply.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.dto.CampaignStatusCount;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Service
@RequiredArgsConstructor
public class CampaignDetailServiceImpl implements CampaignDetailService {

    private final CampaignDetailRepository repository;
    private final CampaignRepository campaignRepository;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final CampaignService campaignService;
    private final BusinessPhoneService businessPhoneService;
    private final ClientService clientService;
    private final MessageStatusHistoryService historyService;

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
        // Blank ids return empty without issuing a query, so callers see the same result as for an
        // unknown id.
        if (messageId == null || messageId.isBlank()) return Mono.empty();
        return repository.findByMessageId(messageId);
    }

    @Override
    public Mono<CampaignDetail> save(CampaignDetail detail) {
        return repository.save(detail);
    }

    @Override
    public Mono<CampaignDetail> updateStatus(Long id, String status) {
        // Empty when no row has this id; no error code or payload is recorded on this path.
        return repository.findById(id)
                .flatMap(detail -> updateDetailStatus(detail, status, null, null));
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status) {
        if (messageId == null || messageId.isBlank()) return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> updateDetailStatus(detail, status, null, null));
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status, String errorCode, String errorDescription) {
        // Delegates with no raw payload, so the history entry is written without one.
        return updateStatusByMessageId(messageId, status, errorCode, errorDescription, null);
    }

    @Override
    public Mono<CampaignDetail> updateStatusByMessageId(String messageId, String status, String errorCode, String errorDescription, JsonNode rawPayload) {
        if (messageId == null || messageId.isBlank()) return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> updateDetailStatus(detail, status, errorCode, errorDescription, rawPayload));
    }

    @Override
    public Mono<CampaignDetail> markAsResponded(String messageId, String responseMessage, JsonNode rawPayload) {
        if (messageId == null || messageId.isBlank()) return Mono.empty();
        return repository.findByMessageId(messageId)
                .flatMap(detail -> processRespondedLogic(detail, responseMessage, rawPayload));
    }

    @Override
    public Mono<CampaignDetail> markAsRespondedByPhone(String phone, String responseMessage, Long businessPhoneId) {
        if (phone == null || phone.isBlank()) return Mono.empty();
        // The phone is reduced to digits so that formatting differences such as a plus sign or
        // spaces still match the stored conversation id.
        String normalizedPhone = PhoneNumberUtil.digitsOnly(phone);

        log.info("📨 [DETAIL] Buscando última conversación para {} en businessPhone {}", normalizedPhone, businessPhoneId);

        // switchIfEmpty only logs here; the result stays empty and no reply is processed.
        return repository.findLatestByConversationIdAndBusinessPhoneId(normalizedPhone, businessPhoneId)
                .switchIfEmpty(Mono.defer(() -> {
                    log.warn("⚠️ [DETAIL] No se encontró conversación activa para {} en businessPhone {}", normalizedPhone, businessPhoneId);
                    return Mono.empty();
                }))
                .flatMap(detail -> processRespondedLogic(detail, responseMessage, null));
    }

    /**
     * The chain runs from the active campaign to its catalog template, then to the template's
     * business phone, then reloads the campaign through campaignService with that phone number. If
     * any step is empty, the whole result is empty and nothing is saved.
     */
    private Mono<CampaignDetail> processRespondedLogic(CampaignDetail detail, String responseMessage, JsonNode rawPayload) {
        return campaignRepository.findByIdActive(detail.getCampaignId())
                .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                        .flatMap(template -> businessPhoneService.findById(template.getBusinessPhoneId()))
                        .map(bp -> bp.getPhoneNumber())
                        .flatMap(num -> campaignService.findById(detail.getCampaignId(), num)
                                .flatMap(camp -> {
                                    // A null requiresResponse counts as false. When no response is
                                    // required, the text is never stored, but the first reply is
                                    // still timestamped and counted.
                                    boolean shouldSave = camp.getRequiresResponse() != null && camp.getRequiresResponse();
                                    boolean matchesCondition = true;

                                    // Without a condition every reply matches. A null reply also
                                    // leaves matchesCondition true, but nothing is stored because
                                    // the later check also needs a non-null message.
                                    if (shouldSave && camp.getResponseCondition() != null && !camp.getResponseCondition().isBlank() && responseMessage != null) {
                                        String condition = camp.getResponseCondition();
                                        // The prefix "regex:" is 6 characters long. For example,
                                        // "regex:yes|ok" compiles "yes|ok", and find() matches "OK
                                        // thanks" anywhere in the text, ignoring case.
                                        if (condition.startsWith("regex:")) {
                                            try {
                                                String regex = condition.substring(6);
                                                matchesCondition = Pattern.compile(regex, Pattern.CASE_INSENSITIVE)
                                                        .matcher(responseMessage).find();
                                            } catch (Exception e) {
                                                // An invalid pattern counts as a non-match instead
                                                // of failing the reply.
                                                log.error("❌ [DETAIL] Error evaluando regex '{}': {}", condition, e.getMessage());
                                                matchesCondition = false;
                                            }
                                        } else {
                                            // A plain condition is a case-insensitive substring
                                            // test; for example, condition "yes" matches "Yes
                                            // please".
                                            matchesCondition = responseMessage.toLowerCase().contains(condition.toLowerCase());
                                        }
                                    }

                                    boolean isFirstResponse = detail.getRespondedAt() == null;

                                    // Later replies change nothing unless they qualify to be
                                    // stored. A second reply that fails the condition returns the
                                    // row unsaved, while a qualifying one overwrites the stored
                                    // message.
                                    if (!isFirstResponse && (!shouldSave || !matchesCondition)) {
                                        return Mono.just(detail);
                                    }

                                    // respondedAt keeps the time of the first reply only, and that
                                    // null check also drives whether counters are bumped below.
                                    if (isFirstResponse) {
                                        detail.setRespondedAt(LocalDateTime.now());
                                    }

                                    if (shouldSave && matchesCondition && responseMessage != null) {
                                        detail.setResponseMessage(responseMessage);
                                        if (rawPayload != null) {
                                            detail.setResponseRawPayload(rawPayload);
                                        }
                                    }

                                    // A reply implies the message arrived and was seen, so missing
                                    // timestamps are filled in. This bumps no delivered or read
                                    // counter, and because both timestamps are now set, a later
                                    // DELIVERED or READ status for this row will not increment
                                    // them either.
                                    if (detail.getDeliveredAt() == null) detail.setDeliveredAt(LocalDateTime.now());
                                    if (detail.getReadAt() == null) detail.setReadAt(LocalDateTime.now());

                                    // The client lookup runs after the save. If the client is
                                    // missing, the already-written row is not emitted and the
                                    // counters are skipped.
                                    return repository.save(detail)
                                            .flatMap(saved -> clientService.findById(saved.getClientId())
                                                    .flatMap(client -> {
                                                        // Counters rise only on the first reply, so repeated
                                                        // replies never double count. The two increments run
                                                        // concurrently under Mono.when.
                                                        Mono<Void> responseSideEffects = isFirstResponse
                                                                ? Mono.when(
                                                                        campaignService.incrementRespondedCount(saved.getCampaignId()),
                                                                        clientService.incrementResponseStats(client.getId())
                                                                )
                                                                : Mono.empty();
                                                        return responseSideEffects.thenReturn(saved);
                                                    }));
                                })));
    }

    private Mono<CampaignDetail> updateDetailStatus(CampaignDetail detail, String status, String errorCode, String errorDescription) {
        return updateDetailStatus(detail, status, errorCode, errorDescription, null);
    }

    private Mono<CampaignDetail> updateDetailStatus(CampaignDetail detail, String status, String errorCode, String errorDescription, JsonNode rawPayload) {
        // Captured before the overwrite so that the READ guard and the log see the old value.
        String previousStatus = detail.getMessageStatus();
        log.info(" Actualizando estado de mensaje [ID: {}]: {} -> {} (Err: {})",
                detail.getMessageId(), previousStatus, status, errorCode);

        // A late DELIVERED never moves a message back from READ.
        if (!("DELIVERED".equals(status) && "READ".equals(previousStatus))) detail.setMessageStatus(status);
        // updatedAt is set even when the guard keeps the status at READ.
        detail.setUpdatedAt(LocalDateTime.now());

        // Null error fields leave earlier values in place rather than clearing them.
        if (errorCode != null) detail.setErrorCode(errorCode);
        if (errorDescription != null) detail.setErrorDescription(errorDescription);

        // The history entry records the incoming status, even when the row itself stays at READ.
        MessageStatusHistory history = MessageStatusHistory.builder()
                .messageId(detail.getMessageId())
                .status(status)
                .errorCode(errorCode)
                .errorDescription(errorDescription)
                .rawPayload(rawPayload)
                .build();

        Mono<Void> sideEffects = Mono.empty();

        // Each branch counts only when its timestamp is first set, so repeated notifications for
        // the same status do not inflate counters.
        if ("DELIVERED".equals(status)) {
            // A DELIVERED arriving after READ is not counted, because the READ branch already
            // counted delivery.
            if (detail.getDeliveredAt() == null && detail.getReadAt() == null) {
                detail.setDeliveredAt(LocalDateTime.now());
                sideEffects = Mono.when(
                        campaignService.incrementDeliveredCount(detail.getCampaignId()),
                        clientService.incrementDeliveredCount(detail.getClientId())
                );
            }
        } else if ("READ".equals(status)) {
            if (detail.getReadAt() == null) {
                detail.setReadAt(LocalDateTime.now());
                 // When READ arrives before any DELIVERED, delivery is counted as well, which
                 // keeps each row's delivered count in step with its read count.
                 boolean wasNotDelivered = detail.getDeliveredAt() == null;
                 if (wasNotDelivered) {
                     detail.setDeliveredAt(LocalDateTime.now());
                     sideEffects = Mono.when(
                             campaignService.incrementReadCount(detail.getCampaignId()),
                             campaignService.incrementDeliveredCount(detail.getCampaignId()),
                             clientService.incrementReadCount(detail.getClientId()),
                             clientService.incrementDeliveredCount(detail.getClientId())
                     );
                 } else {
                     sideEffects = Mono.when(
                             campaignService.incrementReadCount(detail.getCampaignId()),
                             clientService.incrementReadCount(detail.getClientId())
                     );
                 }
            }
        } else if ("FAILED".equals(status)) {
            // FAILED is counted once per row, whatever the delivery or read state.
            if (detail.getFailedAt() == null) {
                detail.setFailedAt(LocalDateTime.now());
                sideEffects = Mono.when(
                        campaignService.incrementFailedCount(detail.getCampaignId()),
                        clientService.incrementFailedCount(detail.getClientId())
                );
            }
        } else {
             // Any other status only updates the row and the history; no counter changes.
             sideEffects = Mono.empty();
        }

        // An effectively final copy is needed because sideEffects is reassigned above and is
        // captured by the lambda below.
        Mono<Void> finalSideEffects = sideEffects;

        // Order matters: history first, then the row, then the counters. If either save fails, no
        // counter is incremented, and the error is logged and passed on.
        return historyService.save(history)
                .then(repository.save(detail))
                .flatMap(saved -> finalSideEffects.thenReturn(saved))
                .doOnError(e -> log.error(" [DETAIL-ERROR] Error al guardar estado para mensaje {}: {}",
                        detail.getMessageId(), e.getMessage()));
    }

    @Override
    public Mono<Long> countDelivered(Long campaignId) {
        // Counts rows whose current status is exactly DELIVERED, so rows that have moved on to
        // READ are not included.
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
        // Normalizes the phone the same way as markAsRespondedByPhone, so both lookups match the
        // same conversation id.
        return repository.findLatestByConversationIdAndBusinessPhoneId(PhoneNumberUtil.digitsOnly(phone), businessPhoneId);
    }

    @Override
    public Mono<Boolean> claimContext(Long id) {
        // True when the repository reports at least one affected row for this id at the current
        // time; otherwise false.
        return repository.claimContext(id, LocalDateTime.now())
                .map(count -> count.intValue() > 0);
    }

    @Override
    public Mono<Integer> deleteAllPendingByCampaignId(Long campaignId) {
        return repository.deleteAllPendingByCampaignId(campaignId);
    }
}
