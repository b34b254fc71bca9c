/*
 * Runs a campaign's message sends through the Meta messaging client. A campaign is loaded and
 * moved to PROCESSING, then its template, sending phone and asset map are resolved, and its
 * PENDING details are sent and recorded. execute wraps this in a Redis lock and sends every
 * pending detail in delayed batches, while executeDirect skips the lock and sends only the first
 * pending detail. Each send ends as a SENT or FAILED detail with a status-history row and campaign
 * and client counter updates, and the campaign's final status is computed once sending ends. An
 * error that escapes the flow marks the campaign ERROR instead of reaching the subscriber.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.mapper.MetaMapper;
import com.lanvedor.campaign.client.meta.service.services.MetaMessageService;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.MessageStatusHistory;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignAssetService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.CampaignExecutionService;
import com.lanvedor.campaign.service.services.CampaignStatusService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.service.services.MarketingNotificationService;
import com.lanvedor.campaign.service.services.MessageStatusHistoryService;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Holds no mutable state of its own beyond the two injected batch settings. Per-run data travels
 * as method arguments, and CampaignDetail objects are mutated in place before they are saved.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CampaignExecutionServiceImpl implements CampaignExecutionService {

    private final CampaignRepository repository;
    private final MetaMessageService metaMessageService;
    private final CampaignDetailService detailService;
    private final BusinessPhoneService phoneService;
    private final ClientService clientService;
    private final RedissonClient redissonClient;
    private final CampaignAssetService assetService;
    private final CampaignStatusService statusService;
    private final MetaMapper metaMapper;
    private final MessageStatusHistoryService historyService;
    private final TemplateCatalogRepository templateCatalogRepository;
    private final MarketingNotificationService marketingNotificationService;

    /**
     * Messages per batch. It must be positive, because buffer rejects a size below one and the
     * ceil division in runBatches would divide by zero.
     */
    @Value("${whatsapp.campaign.batch.size:30}")
    private int batchSize;

    /**
     * Pause between consecutive batches. No pause follows the last batch.
     */
    @Value("${whatsapp.campaign.batch.delay-seconds:5}")
    private int batchDelaySeconds;

    /**
     * Inside the lock, an empty result at any step ends the run quietly. That happens when the
     * campaign is not active, is already finalized, or when the phone or asset map is empty so zip
     * emits nothing. A missing template raises NOT_FOUND, and like any other error it becomes an
     * ERROR status and is then swallowed. Subscribers therefore see plain completion unless the
     * status update itself fails.
     */
    @Override
    public Mono<Void> execute(final Long campaignId) {
        if (campaignId == null) {
            return Mono.empty();
        }

        return withLock(campaignId, lock ->
                repository.findByIdActive(campaignId)
                        .flatMap(this::prepareCampaign)
                        .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                                .switchIfEmpty(Mono.error(new CustomException("Template no encontrada: " + campaign.getTemplateCatalogId(), HttpStatus.NOT_FOUND)))
                                .flatMap(template -> Mono.zip(
                                        phoneService.findById(template.getBusinessPhoneId()),
                                        assetService.findAllByTemplateCatalogId(campaign.getTemplateCatalogId())
                                                .collectList()
                                                .map(metaMapper::prepareAssetMap)
                                ).flatMap(tuple -> runExecutionFlow(campaign, template, tuple.getT1(), tuple.getT2()))))
                        .onErrorResume(e -> processGlobalExecutionError(campaignId, e).then(Mono.empty()))
        ).then();
    }

    /**
     * The key includes the campaign id, so runs of different campaigns never contend for the same
     * lock.
     */
    private <T> Mono<T> withLock(Long campaignId, Function<RLock, Mono<T>> action) {
        String lockKey = "lock:campaign:execute:" + campaignId;
        org.redisson.api.RLock lock = redissonClient.getLock(lockKey);
        // The lock is held under this id instead of a thread, because the flow may finish on
        // another thread than the one that acquired it.
        final long ownerId = java.util.concurrent.ThreadLocalRandom.current().nextLong();
        // Waits at most 2 seconds for the lock and leases it for 600 seconds, after which Redisson
        // lets another caller take it even if this run is still going. The future is awaited with
        // a blocking get, which is why the call is moved to boundedElastic.
        return Mono.fromCallable(() -> lock.tryLockAsync(2, 600L, java.util.concurrent.TimeUnit.SECONDS, ownerId).get())
                .subscribeOn(Schedulers.boundedElastic())
                .flatMap(acquired -> {
                    if (!acquired) {
                        log.warn("[SERVICE] No lock acquired for campaign {}. Another instance running.", campaignId);
                        return Mono.empty();
                    }
                    // usingWhen releases the lock on completion, error and cancellation alike.
                    // Each release logs and swallows unlock failures, so an unlock problem never
                    // replaces the action's own outcome.
                    return Mono.usingWhen(
                            Mono.just(lock),
                            action::apply,
                            l -> Mono.fromCompletionStage(() -> l.unlockAsync(ownerId))
                                    .onErrorResume(e -> {
                                        log.warn("[LOCK] Could not unlock campaign lock {}: {}", campaignId, e.getMessage());
                                        return Mono.empty();
                                    }),
                            (l, err) -> Mono.fromCompletionStage(() -> l.unlockAsync(ownerId))
                                    .onErrorResume(ex -> {
                                        log.warn("[LOCK] Could not unlock campaign lock {} on error: {}", campaignId, ex.getMessage());
                                        return Mono.empty();
                                    }),
                            l -> Mono.fromCompletionStage(() -> l.unlockAsync(ownerId))
                                    .onErrorResume(ex -> {
                                        log.warn("[LOCK] Could not unlock campaign lock {} on cancel: {}", campaignId, ex.getMessage());
                                        return Mono.empty();
                                    })
                    );
                });
    }

    /**
     * Same preparation chain as execute but without the lock, so two concurrent calls for the same
     * campaign can both proceed. The only other difference is that the resolved data goes to
     * runDirectSend.
     */
    @Override
    public Mono<Void> executeDirect(final Long campaignId) {
        if (campaignId == null) {
            return Mono.empty();
        }

        return repository.findByIdActive(campaignId)
                .flatMap(this::prepareCampaign)
                .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
                        .switchIfEmpty(Mono.error(new CustomException("Template no encontrada: " + campaign.getTemplateCatalogId(), HttpStatus.NOT_FOUND)))
                        .flatMap(template -> Mono.zip(
                                phoneService.findById(template.getBusinessPhoneId()),
                                assetService.findAllByTemplateCatalogId(campaign.getTemplateCatalogId())
                                        .collectList()
                                        .map(metaMapper::prepareAssetMap)
                        ).flatMap(tuple -> runDirectSend(campaign, template, tuple.getT1(), tuple.getT2()))))
                .onErrorResume(e -> processGlobalExecutionError(campaignId, e).then(Mono.empty()))
                .then();
    }

    /**
     * Sends only the first PENDING detail in the order findByCampaignId emits them. When none is
     * pending, the warning is logged and the empty result skips the send. updateFinalStatus still
     * runs in that case, because it is chained with then.
     */
    private Mono<Void> runDirectSend(Campaign campaign, TemplateCatalog template, com.lanvedor.campaign.entity.BusinessPhone phone, Map<String, String> assetsMap) {
        return validatePhoneHealth(phone)
                .then(detailService.findByCampaignId(campaign.getId())
                        .filter(d -> "PENDING".equals(d.getMessageStatus()))
                        .next()
                        .switchIfEmpty(Mono.fromRunnable(() -> log.warn("[DIRECT-SEND] No pending message found for campaign {}.", campaign.getId())))
                        .flatMap(detail -> sendSingleMessage(detail, template, phone, assetsMap, campaign)))
                .then(statusService.updateFinalStatus(campaign.getId()))
                .doOnSuccess(v -> log.info("[DIRECT-SEND] Campaign {} finalized.", campaign.getId()));
    }

    /**
     * Any status other than SENT, FAILED or PARTIALLY_SENT lets the campaign run again, including
     * ERROR. Returning empty for finalized campaigns makes the caller's chain skip every later
     * step without raising an error. The PROCESSING status and timestamp are saved before any
     * message is sent.
     */
    private Mono<Campaign> prepareCampaign(Campaign campaign) {
        String status = campaign.getStatus();
        if ("SENT".equals(status)
                || "FAILED".equals(status)
                || "PARTIALLY_SENT".equals(status)) {
            log.warn("[SERVICE] Campaign {} already finalized ({}). Aborting.", campaign.getId(), status);
            return Mono.empty();
        }

        log.info("[CAMPAIGN-START] ID: {} | Template-ID: {} | Messages: {}",
                campaign.getId(),
                campaign.getTemplateCatalogId(),
                campaign.getTotalMessages());

        campaign.setStatus("PROCESSING");
        campaign.setUpdatedAt(java.time.LocalDateTime.now());

        return repository.save(campaign)
                .doOnError(e -> log.error("[CAMPAIGN-ERROR] Failed to mark campaign {} as PROCESSING: {}", campaign.getId(), e.getMessage()));
    }

    /**
     * Phone validation runs first, so an unusable phone errors before any detail is read. All
     * pending details are loaded into memory at once so that runBatches can count batches up
     * front. With nothing pending the method returns empty. Since updateFinalStatus is chained
     * only inside runBatches, no final status is computed in that case.
     */
    private Mono<Void> runExecutionFlow(Campaign campaign, TemplateCatalog template, com.lanvedor.campaign.entity.BusinessPhone phone, Map<String, String> assetsMap) {
        return validatePhoneHealth(phone)
                .then(detailService.findByCampaignId(campaign.getId())
                        .filter(d -> "PENDING".equals(d.getMessageStatus()))
                        .collectList()
                        .flatMap(pending -> {
                            if (pending.isEmpty()) {
                                log.warn("[CAMPAIGN] No pending messages for campaign {}.", campaign.getId());
                                return Mono.empty();
                            }
                            log.info("[CAMPAIGN-FLOW] Campaign {} has {} pending messages. Starting batch processing.",
                                    campaign.getId(), pending.size());
                            return runBatches(pending, template, phone, assetsMap, campaign);
                        }))
                .doOnError(e -> log.error("[CAMPAIGN-FLOW] Error in execution flow for campaign {}: {}",
                        campaign.getId(), e.getMessage()));
    }

    /**
     * A phone passes only when its status equals CONNECTED ignoring case and its health is not
     * UNHEALTHY. A null status fails the check, while a null health passes it. The
     * SERVICE_UNAVAILABLE error flows up to processGlobalExecutionError, so the campaign ends as
     * ERROR.
     */
    private Mono<Void> validatePhoneHealth(com.lanvedor.campaign.entity.BusinessPhone phone) {
        if (!"CONNECTED".equalsIgnoreCase(phone.getStatus()) ||
                "UNHEALTHY".equalsIgnoreCase(phone.getHealthStatus())) {
            
            String msg = String.format("Canal no disponible para env\u00edo: Status=%s, Health=%s", phone.getStatus(), phone.getHealthStatus());
            log.error("[SAFE-MODE] Aborting campaign. Number {} is {}/{}.", 
                phone.getPhoneNumber(), phone.getStatus(), phone.getHealthStatus());
            return Mono.error(new CustomException(msg, HttpStatus.SERVICE_UNAVAILABLE));
        }

        log.info("[SAFE-MODE] Channel {} is healthy (Status: {}, Health: {}). Proceeding.", 
            phone.getPhoneNumber(), phone.getStatus(), phone.getHealthStatus());
        return Mono.empty();
    }

    private Mono<Void> runBatches(List<CampaignDetail> pending, TemplateCatalog template, com.lanvedor.campaign.entity.BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {
        // For example, 65 pending with batchSize 30 gives ceil(65 / 30) = 3 batches of 30, 30 and
        // 5, with two waits of batchDelaySeconds between them.
        int totalBatches = (int) Math.ceil((double) pending.size() / batchSize);
        log.info("[BATCH] Campaign {} | Total mensajes: {} | Tamaño lote: {} | Total lotes: {}",
                campaign.getId(), pending.size(), batchSize, totalBatches);

        // concatMap runs one batch at a time, so the delay between batches really spaces out the
        // sends. An error escaping a batch stops the remaining batches and also skips
        // updateFinalStatus.
        return Flux.fromIterable(pending)
                .buffer(batchSize)
                .index()
                .concatMap(tuple -> {
                    // index is zero-based, so one is added to report batches as 1 to totalBatches.
                    int batchNumber = tuple.getT1().intValue() + 1;
                    List<CampaignDetail> batch = tuple.getT2();
                    // Only batches before the last one are followed by the wait.
                    boolean hasMore = batchNumber < totalBatches;

                    log.info("[BATCH-START] Lote {}/{} iniciado | Campaign {} | Mensajes en lote: {}",
                            batchNumber, totalBatches, campaign.getId(), batch.size());

                    Mono<Void> process = processBatch(batchNumber, batch, template, phone, assetsMap, campaign)
                            .doOnSuccess(v -> log.info("[BATCH-END] Lote {}/{} completado | Campaign {}",
                                    batchNumber, totalBatches, campaign.getId()));

                    if (hasMore) {
                        return process.then(
                            Mono.fromRunnable(() -> log.info("[BATCH-WAIT] Esperando {} segundos antes del lote {}/{} | Campaign {}",
                                    batchDelaySeconds, batchNumber + 1, totalBatches, campaign.getId()))
                                .then(Mono.delay(Duration.ofSeconds(batchDelaySeconds)))
                                .then(Mono.fromRunnable(() -> log.info("[BATCH-RESUME] Reanudando con lote {}/{} | Campaign {}",
                                        batchNumber + 1, totalBatches, campaign.getId())))
                                .then()
                        );
                    }
                    return process;
                })
                .then(statusService.updateFinalStatus(campaign.getId()))
                .doOnSuccess(v -> log.info("[BATCH-DONE] Campaign {} finalizada. {} lotes procesados.",
                        campaign.getId(), totalBatches))
                .then();
    }

    /**
     * Messages in a batch are sent concurrently by flatMap, so they finish in no fixed order.
     * collectList waits for all of them before the batch counts as done. batchIdx receives the
     * one-based batch number from runBatches.
     */
    private Mono<Void> processBatch(long batchIdx, List<CampaignDetail> batch, TemplateCatalog template, com.lanvedor.campaign.entity.BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {
        log.info("[CAMPAIGN] Processing batch {} (Campaign: {})", batchIdx, campaign.getId());
        return Flux.fromIterable(batch)
                .flatMap(detail -> sendSingleMessage(detail, template, phone, assetsMap, campaign))
                .collectList()
                .then();
    }

    /**
     * If the client lookup comes back empty, nothing is written and the detail stays PENDING.
     */
    private Mono<CampaignDetail> sendSingleMessage(CampaignDetail detail, TemplateCatalog template, com.lanvedor.campaign.entity.BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {
        return clientService.findById(detail.getClientId())
                .flatMap(client -> {
                    String userPhone = TemplateUtils.normalizePhone(client.getPrimaryPhone());
                    if (userPhone == null) {
                        // A number that normalizes to null fails the detail without calling Meta.
                        return markAsFailed(detail, "INVALID_PHONE", "Phone number is invalid or empty");
                    }

                    // The detail's own content takes priority over the campaign's shared template,
                    // and the asset map is merged into whichever one is used.
                    JsonNode components = detail.getMessageContent() != null 
                            ? detail.getMessageContent() 
                            : campaign.getMessageTemplate();
                    
                    components = TemplateUtils.mergeAssets(components, assetsMap);

                    String templateName = template.getName();
                    // Defaults to "es" when the template stores no language.
                    String language = template.getLanguage() != null ? template.getLanguage() : "es";

                    // onErrorResume sits after updateSuccessTracking, so an error while recording
                    // a success also reaches handleSendError and marks the detail FAILED.
                    return metaMessageService.sendTemplateMessage(phone, userPhone, templateName, language, components, campaign.getId())
                            .flatMap(json -> updateSuccessTracking(detail, campaign.getId(), json, phone))
                            .onErrorResume(e -> handleSendError(detail, userPhone, phone, e));
                });
    }

    /**
     * If the response has no messages array, get(0) returns null and the resulting
     * NullPointerException goes to the caller's error handler. The detail save, history row,
     * campaign count, client count and success notification run strictly in sequence, and a
     * failure in any step skips the rest.
     */
    private Mono<CampaignDetail> updateSuccessTracking(CampaignDetail detail, Long campaignId, JsonNode response, com.lanvedor.campaign.entity.BusinessPhone phone) {
        detail.setMessageId(response.path("messages").get(0).path("id").asText());
        detail.setMessageStatus("SENT");
        detail.setSentAt(java.time.LocalDateTime.now());

        return detailService.save(detail)
                .flatMap(s -> {
                    MessageStatusHistory history = MessageStatusHistory.builder()
                            .messageId(s.getMessageId())
                            .status("SENT")
                            .rawPayload(response)
                            .build();
                    return historyService.save(history)
                            .then(statusService.incrementSentCount(campaignId))
                            .then(clientService.incrementSentCount(s.getClientId()))
                            .then(marketingNotificationService.notifySuccess(s, phone.getId()))
                            .thenReturn(s);
                });
    }

    /**
     * Starts from code META_ERROR and the exception message, and refines them only for a
     * MetaApiException that carries a body. For example, from a body
     * {"error":{"code":42,"message":"x","error_data":{"details":"y"}}} the code becomes "42" and
     * the description "x (y)". A body that fails to parse is logged and the defaults are kept.
     */
    private Mono<CampaignDetail> handleSendError(CampaignDetail detail, String userPhone, com.lanvedor.campaign.entity.BusinessPhone phone, Throwable e) {
        log.error("[META] Error sending to {}: {}", userPhone, e.getMessage());
        String code = "META_ERROR";
        String desc = e.getMessage();
        boolean dailyLimitReached = false;

        if (e instanceof com.lanvedor.campaign.client.meta.dto.MetaApiException mae) {
            String errorBody = mae.getErrorBody();
            if (errorBody != null) {
                try {
                    com.fasterxml.jackson.databind.JsonNode root = com.lanvedor.campaign.utils.JsonUtils.readTree(errorBody);
                    if (root != null) {
                        com.fasterxml.jackson.databind.JsonNode errorNode = root.path("error");
                        if (!errorNode.isMissingNode()) {
                            code = String.valueOf(errorNode.path("code").asText(code));
                            desc = errorNode.path("message").asText(desc);
                            com.fasterxml.jackson.databind.JsonNode details = errorNode.path("error_data");
                            if (!details.isMissingNode()) {
                                String dataDetails = details.path("details").asText();
                                if (dataDetails != null && !dataDetails.isBlank()) desc += " (" + dataDetails + ")";
                            }
                        }
                    }
                } catch (Exception ex) { 
                    log.warn("Could not parse Error Body: {}", ex.getMessage()); 
                }

                // This is a raw substring match, so it fires only when the body has no space
                // between the colon and the number. It runs even when the JSON parse above failed.
                if (errorBody.contains("\"code\":131048")) {
                    log.error("[COOLDOWN] Daily limit (131048). Setting cooldown for {}", phone.getPhoneNumber());
                    dailyLimitReached = true;
                }
            }
        }

        final String finalCode = code;
        final String finalDesc = desc;

        // The cooldown is written first. markAsFailed has already set the detail's fields while
        // this chain was built. If the cooldown write fails, the error propagates and the FAILED
        // save is never subscribed.
        if (dailyLimitReached) {
            return phoneService.setCooldownUntilNextDay(phone.getPhoneId())
                    .then(markAsFailed(detail, finalCode, finalDesc));
        }

        return markAsFailed(detail, finalCode, finalDesc);
    }

    /**
     * The detail is changed as soon as this method is called, but nothing is persisted until the
     * returned Mono is subscribed. The counters use the detail's own campaignId and clientId.
     */
    private Mono<CampaignDetail> markAsFailed(CampaignDetail detail, String code, String desc) {
        detail.setMessageStatus("FAILED");
        detail.setErrorCode(code);
        detail.setErrorDescription(desc);
        detail.setFailedAt(java.time.LocalDateTime.now());

        // Ensure we have a messageId for history
        final String msgId = detail.getMessageId() != null ? detail.getMessageId() : "ERR-" + UUID.randomUUID().toString();
        
        return detailService.save(detail)
                .flatMap(s -> {
                    MessageStatusHistory history = MessageStatusHistory.builder()
                            .messageId(msgId)
                            .status("FAILED")
                            .errorCode(code)
                            .errorDescription(desc)
                            .build();
                    return historyService.save(history)
                            .then(statusService.incrementFailedCount(detail.getCampaignId()))
                            .then(clientService.incrementFailedCount(detail.getClientId()))
                            .thenReturn(s);
                });
    }

    /**
     * Writes ERROR without the finalized-status check used in prepareCampaign, so a later execute
     * can run the campaign again. If this update fails, its error reaches the caller of execute or
     * executeDirect.
     */
    private Mono<Void> processGlobalExecutionError(Long campaignId, Throwable e) {
        log.error("Global ERROR in campaign {}: {}", campaignId, e.getMessage());
        return statusService.updateStatus(campaignId, "ERROR").then();
    }
}
