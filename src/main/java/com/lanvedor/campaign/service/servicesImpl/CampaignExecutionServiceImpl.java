/*
 * Runs a messaging campaign: it loads the campaign, marks it PROCESSING, looks up its template,
 * business phone and asset map, then sends each PENDING detail as a template message through
 * metaMessageService and records the outcome. execute holds a Redisson lock per campaign and
 * streams pending details in fixed-size batches with a pause between them, while executeDirect
 * skips the lock and sends only the first pending detail. Both paths check the phone's health
 * first; execute also re-checks phone and agent limits for scheduled campaigns, and a limit breach
 * cancels the campaign instead of marking it ERROR. A send normally ends in updateSuccessTracking
 * or markAsFailed, which save the detail, a history row and the campaign and client counters, and
 * the run closes with statusService.updateFinalStatus.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.client.meta.mapper.MetaMapper;
import com.lanvedor.campaign.client.meta.service.services.MetaMessageService;
import com.lanvedor.campaign.entity.BusinessPhone;
import com.lanvedor.campaign.entity.Campaign;
import com.lanvedor.campaign.entity.CampaignDetail;
import com.lanvedor.campaign.entity.MessageStatusHistory;
import com.lanvedor.campaign.entity.TemplateCatalog;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.CampaignRepository;
import com.lanvedor.campaign.repository.TemplateCatalogRepository;
import com.lanvedor.campaign.service.services.AgentService;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.CampaignAssetService;
import com.lanvedor.campaign.service.services.CampaignDetailService;
import com.lanvedor.campaign.service.services.CampaignExecutionService;
import com.lanvedor.campaign.service.services.CampaignStatusService;
import com.lanvedor.campaign.service.services.ClientService;
import com.lanvedor.campaign.service.services.MarketingNotificationService;
import com.lanvedor.campaign.service.services.MessageStatusHistoryService;
import com.lanvedor.campaign.utils.JsonUtils;
import com.lanvedor.campaign.utils.PhoneNumberUtil;
import com.lanvedor.campaign.utils.TemplateUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Spring bean whose collaborators all come through the constructor and whose tuning values come
 * from properties, so the instance keeps no per-run state beyond the locals of each call.
 */
@Service
public class CampaignExecutionServiceImpl implements CampaignExecutionService {

  private static final Logger log = LoggerFactory.getLogger(CampaignExecutionServiceImpl.class);

  /**
   * Internal signal raised only by the limit checks; runExecutionFlow catches exactly this type to
   * cancel the campaign with cancelByLimit, so every other failure still reaches the global ERROR
   * handling.
   */
  private static class LimitExceededException extends RuntimeException {
    LimitExceededException(String message) {
      super(message);
    }
  }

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
  private final AgentService agentService;

  /**
   * Number of pending details per batch; with the default 30, 70 pending details go out as batches
   * of 30, 30 and 10.
   */
  @Value("${whatsapp.campaign.batch.size:30}")
  private int batchSize;

  /**
   * Pause before every batch except the first; in the 70-detail example there are two pauses,
   * about 10 seconds in total with the default.
   */
  @Value("${whatsapp.campaign.batch.delay-seconds:5}")
  private int batchDelaySeconds;

  /**
   * Prefix of the lock key, so applications sharing one Redis keep separate campaign locks.
   */
  @Value("${spring.application.name}")
  private String applicationName;

  /**
   * How many sends of one batch run at the same time inside processBatch; a batch still finishes
   * completely before the next batch's pause starts.
   */
  @Value("${whatsapp.campaign.batch.send-concurrency:5}")
  private int batchSendConcurrency;

  /**
   * Ejecuta una campaña respetando su ciclo de vida de estados.
   */
  @Override
  public Mono<Boolean> execute(final Long campaignId) {
    // A null id returns false without taking a lock or touching the database.
    if (campaignId == null) {
      return Mono.just(false);
    }

    // The result is true when the campaign was already sent or the flow finished, including a
    // limit cancellation, and false when the lock is busy, the campaign is missing or already
    // terminal, or an error was turned into ERROR status.
    return withLock(campaignId, lock ->
        repository.findByIdActive(campaignId)
            .flatMap(campaign -> {
              String status = campaign.getStatus();
              // Already delivered campaigns report success without sending again; FAILED and
              // CANCELLED_LIMIT pass this check but are rejected by prepareCampaign, which yields
              // false.
              if ("SENT".equals(status) || "PARTIALLY_SENT".equals(status)) {
                log.info(
                    "ℹ️ [SERVICE] Campaña {} ya se encuentra enviada ({}). Omitiendo ejecución y reportando éxito.",
                    campaignId, status);
                return Mono.just(campaign);
              }
              
              // PROCESSING is saved before the template lookup, so a missing template raises
              // NOT_FOUND and the error handler then sets ERROR; phone and asset map are loaded
              // together through Mono.zip before runExecutionFlow starts.
              return prepareCampaign(campaign)
                  .flatMap(preparedCampaign -> 
                    templateCatalogRepository.findById(preparedCampaign.getTemplateCatalogId())
                        .switchIfEmpty(Mono.error(new CustomException("Template no encontrada: " + preparedCampaign.getTemplateCatalogId(), HttpStatus.NOT_FOUND)))
                        .flatMap(template -> Mono.zip(
                            phoneService.findById(template.getBusinessPhoneId()),
                            assetService.findAllByTemplateCatalogId(preparedCampaign.getTemplateCatalogId())
                                .collectList()
                                .map(metaMapper::prepareAssetMap)
                        ).flatMap(tuple -> runExecutionFlow(preparedCampaign, template, tuple.getT1(), tuple.getT2())))
                        .thenReturn(preparedCampaign));
            })
            .onErrorResume(e -> processGlobalExecutionError(campaignId, e).then(Mono.empty()))
            .map(c -> true))
        .defaultIfEmpty(false);
  }

  /**
   * Genera la clave de Redisson y ejecuta la acción segura.
   */
  private <T> Mono<T> withLock(Long campaignId, Function<RLock, Mono<T>> action) {
    // Example: with applicationName app and campaign 42 the key is app:lock:campaign:execute:42,
    // so every node running the same application contends for the same lock.
    String lockKey = applicationName + ":lock:campaign:execute:" + campaignId;
    RLock lock = redissonClient.getLock(lockKey);

    // tryLock blocks the calling thread, so it runs on boundedElastic. The 600-second lease frees
    // the lock even if this node dies, but a campaign running longer than 600 seconds loses it
    // mid-run and a second instance could start the same campaign. The lock is held under a
    // per-call owner id, so it can be released from any thread.
    long ownerId = UUID.randomUUID().getMostSignificantBits();
    // Waits at most 2 seconds for the lock; the blocking get() yields false when another holder
    // keeps it.
    return Mono.fromCallable(() -> lock.tryLockAsync(2, 600, TimeUnit.SECONDS, ownerId).get())
        .subscribeOn(Schedulers.boundedElastic())
        .flatMap(acquired -> {
          // The empty result becomes false through execute's defaultIfEmpty, so a busy lock is not
          // reported as an error.
          if (!acquired) {
            log.warn("[SERVICE] No lock acquired for campaign {}. Another instance running.", campaignId);
            return Mono.empty();
          }

          // Unlock runs on completion, error and cancellation alike. Unlock failures, such as an
          // expired lease, are only logged so they cannot replace the real outcome.
          return Mono.usingWhen(
              Mono.just(lock),
              action::apply, 
              l -> Mono.fromCompletionStage(l.unlockAsync(ownerId)).onErrorResume(e -> {
                log.warn("[LOCK] Could not unlock campaign lock {}: {}", campaignId, e.getMessage()); return Mono.empty();
              }),
              (l, err) -> Mono.fromCompletionStage(l.unlockAsync(ownerId)).onErrorResume(ex -> {
                log.warn("[LOCK] Could not unlock campaign lock {} on error: {}", campaignId, ex.getMessage()); return Mono.empty();
              }),
              l -> Mono.fromCompletionStage(l.unlockAsync(ownerId)).onErrorResume(ex -> {
                log.warn("[LOCK] Could not unlock campaign lock {} on cancel: {}", campaignId, ex.getMessage()); return Mono.empty();
              })
          );
        });
  }

  /**
   * Envía directamente el primer mensaje pendiente de la campaña, sin lock ni lotes.
   */
  @Override
  public Mono<Void> executeDirect(final Long campaignId) {
    // A null id completes without doing anything.
    if (campaignId == null) {
      return Mono.empty();
    }

    // Unlike execute there is no lock and no already-sent shortcut, though prepareCampaign still
    // rejects terminal statuses; any error sets the campaign to ERROR and the Mono then completes
    // empty, so callers never see the failure.
    return repository.findByIdActive(campaignId)
        .flatMap(this::prepareCampaign)
        .flatMap(campaign -> templateCatalogRepository.findById(campaign.getTemplateCatalogId())
            .switchIfEmpty(Mono.error(new CustomException(
                "Template no encontrada: " + campaign.getTemplateCatalogId(), HttpStatus.NOT_FOUND)))
            .flatMap(template -> Mono.zip(
                phoneService.findById(template.getBusinessPhoneId()),
                assetService.findAllByTemplateCatalogId(campaign.getTemplateCatalogId())
                    .collectList()
                    .map(metaMapper::prepareAssetMap))
                .flatMap(tuple -> runDirectSend(campaign, template, tuple.getT1(), tuple.getT2()))))
        .onErrorResume(e -> processGlobalExecutionError(campaignId, e).then(Mono.empty()))
        .then();
  }

  private Mono<Void> runDirectSend(Campaign campaign, TemplateCatalog template, 
      BusinessPhone phone, Map<String, String> assetsMap) {
    // Health is checked before any detail is read; only the first PENDING detail is sent, and
    // updateFinalStatus still runs when none is found because the warning branch completes empty.
    return validatePhoneHealth(phone)
        .then(detailService.findByCampaignId(campaign.getId())
            .filter(d -> "PENDING".equals(d.getMessageStatus()))
            .next()
            .switchIfEmpty(Mono.fromRunnable(() -> log.warn("[DIRECT-SEND] No pending message found for campaign {}.", campaign.getId())))
            .flatMap(detail -> sendSingleMessage(detail, template, phone, assetsMap, campaign))
            .then(statusService.updateFinalStatus(campaign.getId()))
            .doOnSuccess(v -> log.info("[DIRECT-SEND] Campaign {} finalized.", campaign.getId())));
  }

  private Mono<Campaign> prepareCampaign(Campaign campaign) {
    String status = campaign.getStatus();
    // Terminal statuses end the chain empty, which callers read as nothing to do; any other
    // status, including ERROR or PROCESSING from an earlier run, starts a new run.
    if ("SENT".equals(status) || "FAILED".equals(status) || "PARTIALLY_SENT".equals(status)
        || "CANCELLED_LIMIT".equals(status)) {
      log.warn("[SERVICE] Campaign {} already finalized ({}). Aborting.", campaign.getId(), status);
      return Mono.empty();
    }
    log.info("[CAMPAIGN-START] ID: {} | Template-ID: {} | Messages: {}",
        campaign.getId(), campaign.getTemplateCatalogId(), campaign.getTotalMessages());

    // Saving PROCESSING before any send marks the run as started; a failed save is logged and
    // passed on to the caller's error handler.
    campaign.setStatus("PROCESSING");
    campaign.setUpdatedAt(LocalDateTime.now());
    return repository.save(campaign)
        .doOnError(e -> log.error("[CAMPAIGN-ERROR] Failed to mark campaign {} as PROCESSING: {}",
            campaign.getId(), e.getMessage()));
  }

  private Mono<Void> runExecutionFlow(Campaign campaign, TemplateCatalog template,
      BusinessPhone phone, Map<String, String> assetsMap) {
    
    // Only details still PENDING are sent, so rerunning a campaign skips messages that already
    // ended as SENT or FAILED.
    Flux<CampaignDetail> pendingFlux = detailService.findByCampaignId(campaign.getId())
        .filter(d -> "PENDING".equals(d.getMessageStatus()));

    // Order matters: health check, then limits only for scheduled campaigns, then batches; a
    // LimitExceededException ends normally after cancelByLimit, while any other error is logged
    // here and passed on.
    return validatePhoneHealth(phone)
        .then(campaign.isScheduled() ? validateProgrammedLimits(campaign, phone) : Mono.empty())
        .then(runBatches(pendingFlux, template, phone, assetsMap, campaign))
        .onErrorResume(LimitExceededException.class, e ->
            cancelByLimit(campaign, phone, e.getMessage()).then())
        .doOnError(e -> !(e instanceof LimitExceededException),
            e -> log.error("[CAMPAIGN-FLOW] Error in execution flow for campaign {}: {}", campaign.getId(), e.getMessage()));
  }

  /**
   * Re-verifica los límites de la campaña programada antes de arrancar el lote.
   * Emite LimitExceededException si se superan los umbrales.
   */
  private Mono<Void> validateProgrammedLimits(Campaign campaign, BusinessPhone phone) {
    // The agent check runs only after the phone check passes, so a phone breach never calls
    // processAgentSend.
    return validatePhoneCapacity(campaign, phone)
          .then(validateAgentCapacity(campaign));
  }

  private Mono<Void> validatePhoneCapacity(Campaign campaign, BusinessPhone phone) {
    // A phone without a daily limit skips the capacity check.
    if (phone.getDailyLimit() == null) return Mono.empty();
    
    int reserved = phone.getDailyProgrammedReserved() != null ? phone.getDailyProgrammedReserved() : 0;
    // Example: a limit of 1000 with 1050 reserved gives -50, so the campaign is cancelled with an
    // excess of 50; exactly 1000 reserved gives 0 and passes.
    int available = phone.getDailyLimit() - reserved;

    if (available < 0) {
      String reason = String.format(
          "PHONE_DAILY_LIMIT: Límite diario del número '%s' superado. " +
          "Límite Meta: %d, Programados hoy: %d, Exceso: %d mensajes.",
          phone.getName(), phone.getDailyLimit(), reserved, Math.abs(available));
      log.warn("⚠️ [LIMIT] Campaña {} cancelada por límite de número: {}", campaign.getId(), reason);
      return Mono.error(new LimitExceededException(reason));
    }
    return Mono.empty();
  }

  private Mono<Void> validateAgentCapacity(Campaign campaign) {
    // A null total counts as 0; more than one message is a bulk send, so a single-message campaign
    // passes isBulk false.
    int count = campaign.getTotalMessages() != null ? campaign.getTotalMessages() : 0;
    boolean isBulk = count > 1;

    // Si la campaña fue creada hoy, los mensajes ya se debitaron; se evita el doble consumo.
    boolean wasCreatedToday = campaign.getCreatedAt() != null && campaign.getCreatedAt().toLocalDate().equals(LocalDate.now());
    if (wasCreatedToday) {
        log.info("ℹ️ [EXECUTION-LIMIT] Campaña {} fue creada hoy. Evitando doble descuento (ya debitada).", campaign.getId());
        return Mono.empty();
    }

    // Only a CustomException from processAgentSend becomes a limit cancellation; any other error
    // stays an error and reaches the ERROR status path.
    return agentService.processAgentSend(campaign.getAgentId(), isBulk, true, count)
        .onErrorMap(CustomException.class, e ->
            new LimitExceededException(e.getMessage()))
        .then();
  }

  /** Marca campaña y mensajes PENDING como CANCELLED_LIMIT */
  private Mono<Void> cancelByLimit(Campaign campaign, BusinessPhone phone, String reason) {
    log.warn("🚫 [CANCELLED_LIMIT] Campaña {} cancelada por límite. Razón: {}", campaign.getId(), reason);

    // The campaign is saved first, then every detail still PENDING is updated concurrently; SENT
    // and FAILED details keep their status, and updateFinalStatus is not called on this path.
    campaign.setStatus("CANCELLED_LIMIT");
    campaign.setCancelReason(reason);
    campaign.setUpdatedAt(LocalDateTime.now());

    return repository.save(campaign)
        .thenMany(detailService.findByCampaignId(campaign.getId())
            .filter(d -> "PENDING".equals(d.getMessageStatus()))
            .flatMap(detail -> {
              detail.setMessageStatus("CANCELLED_LIMIT");
              detail.setErrorCode("LIMIT_EXCEEDED");
              detail.setErrorDescription(reason);
              detail.setFailedAt(LocalDateTime.now());
              return detailService.save(detail);
            }))
        .then()
        .doOnSuccess(v -> log.info("✅ [CANCELLED_LIMIT] Campaña {} y sus mensajes marcados como CANCELLED_LIMIT.", campaign.getId()));
  }

  private Mono<Void> validatePhoneHealth(BusinessPhone phone) {
    // Status must equal CONNECTED ignoring case, while any health value other than UNHEALTHY
    // passes, null included; CONNECTED with null health proceeds, CONNECTED with unhealthy aborts.
    if ("CONNECTED".equalsIgnoreCase(phone.getStatus())
        && !"UNHEALTHY".equalsIgnoreCase(phone.getHealthStatus())) {
      log.info("[SAFE-MODE] Channel {} is healthy (Status: {}, Health: {}). Proceeding.",
          phone.getPhoneNumber(), phone.getStatus(), phone.getHealthStatus());
      return Mono.empty();
    }
    String msg = String.format("Canal no disponible para envío: Status=%s, Health=%s", phone.getStatus(), phone.getHealthStatus());
    log.error("[SAFE-MODE] Aborting campaign. Number {} is {}/{}.",
        phone.getPhoneNumber(), phone.getStatus(), phone.getHealthStatus());
    // A CustomException is not a limit signal, so in execute this ends in the global ERROR status
    // rather than CANCELLED_LIMIT.
    return Mono.error(new CustomException(msg, HttpStatus.SERVICE_UNAVAILABLE));
  }

  private Mono<Void> runBatches(Flux<CampaignDetail> pendingFlux, TemplateCatalog template,
      BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {

    log.info("[BATCH] Campaign {} | Tamaño lote: {} | Iniciando envío en streaming.", campaign.getId(), batchSize);

    // Counts emitted batches; it is read only after the stream completes, for the empty-run
    // warning and the final log.
    AtomicLong batchCount = new AtomicLong(0);

    // buffer groups pending details into lists of up to batchSize, index pairs each list with its
    // 0-based position, and concatMap runs them one at a time, so a batch waits for the previous
    // one and then for the delay.
    return pendingFlux
        .buffer(batchSize)
        .index()
        .concatMap(tuple -> {
          long batchIndex = tuple.getT1();
          // Batch numbers in logs are 1-based: index 0 is batch 1 and gets no delay.
          int batchNumber = (int) batchIndex + 1;
          List<CampaignDetail> batch = tuple.getT2();
          batchCount.incrementAndGet();

          // Espera entre lotes (excepto el primero)
          Mono<Void> waitBeforeBatch = batchIndex > 0
              ? Mono.fromRunnable(() -> log.info("[BATCH-WAIT] Esperando {} segundos antes del lote {} | Campaign {}",
                      batchDelaySeconds, batchNumber, campaign.getId()))
                  .then(Mono.delay(Duration.ofSeconds(batchDelaySeconds)))
                  .then(Mono.fromRunnable(() -> log.info("[BATCH-RESUME] Reanudando con lote {} | Campaign {}",
                      batchNumber, campaign.getId())))
                  .then()
              : Mono.empty();

          log.info("[BATCH-START] Lote {} | Campaign {} | Mensajes en lote: {}",
              batchNumber, campaign.getId(), batch.size());

          return waitBeforeBatch
              .then(processBatch(batchNumber, batch, template, phone, assetsMap, campaign))
              .doOnSuccess(v -> log.info("[BATCH-END] Lote {} completado | Campaign {}", batchNumber, campaign.getId()))
              .then();
        })
        .then(Mono.defer(() -> {
          // This runs inside Mono.defer, so batchCount is read after all batches have finished
          // rather than as 0 when the chain is built; updateFinalStatus is called even for an
          // empty run.
          if (batchCount.get() == 0) {
            log.warn("[CAMPAIGN] No pending messages for campaign {}. Finalizing status anyway.", campaign.getId());
          }
          return statusService.updateFinalStatus(campaign.getId())
              .doOnSuccess(v -> log.info("[BATCH-DONE] Campaign {} finalizada. {} lotes procesados.",
                  campaign.getId(), batchCount.get()));
        }))
        .then();
  }

  private Mono<Void> processBatch(long batchIdx, List<CampaignDetail> batch, TemplateCatalog template,
      BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {

    log.info("[CAMPAIGN] Processing batch {} (Campaign: {})", batchIdx, campaign.getId());

    // Up to batchSendConcurrency sends run at once, and batchIdx receives the 1-based batch
    // number; results are collected only to wait for all of them, because sendSingleMessage turns
    // send errors into FAILED details.
    return Flux.fromIterable(batch)
        .flatMap(detail -> sendSingleMessage(detail, template, phone, assetsMap, campaign), batchSendConcurrency)
        .collectList()
        .then();
  }

  private Mono<CampaignDetail> sendSingleMessage(CampaignDetail detail, TemplateCatalog template,
      BusinessPhone phone, Map<String, String> assetsMap, Campaign campaign) {
    // If clientService.findById emits nothing, no message is sent and the detail keeps its current
    // status.
    return clientService.findById(detail.getClientId())
        .flatMap(client -> {
          String userPhone = client.getPrimaryPhone();
          // A stored number that fails the plausibility check is recorded as FAILED with
          // INVALID_PHONE without calling the messaging service.
          if (!PhoneNumberUtil.isPlausibleStoredNumber(userPhone)) {
            return markAsFailed(detail, "INVALID_PHONE", "Phone number is invalid or empty");
          }

          // Per-detail content takes precedence over the campaign-wide template; either one is
          // then merged with the template's asset map.
          JsonNode components = detail.getMessageContent() != null 
              ? detail.getMessageContent() 
              : campaign.getMessageTemplate();

          JsonNode finalComponents = TemplateUtils.mergeAssets(components, assetsMap);
          String templateName = template.getName();
          // A template without a language defaults to es.
          String language = template.getLanguage() != null ? template.getLanguage() : "es";

          // A failure while recording a successful send is only logged and the detail is returned,
          // so a delivered message is never marked FAILED; the outer onErrorResume therefore
          // handles only send errors.
          return metaMessageService
              .sendTemplateMessage(phone, userPhone, templateName, language, finalComponents, campaign.getId())
              .flatMap(json -> updateSuccessTracking(detail, campaign.getId(), json, phone)
                  .onErrorResume(ex -> {
                    log.error("[META] Sent to {} but tracking failed: {}", userPhone, ex.getMessage());
                    return Mono.just(detail);
                  }))
              .onErrorResume(e -> handleSendError(detail, userPhone, phone, e));
        });
  }

  private Mono<CampaignDetail> updateSuccessTracking(CampaignDetail detail, Long campaignId,
      JsonNode response, BusinessPhone phone) {
    // The id is taken from the first entry of the response's messages array and is reused as the
    // history row's messageId.
    detail.setMessageId(response.path("messages").get(0).path("id").asText());
    detail.setMessageStatus("SENT");
    detail.setSentAt(LocalDateTime.now());

    // After the detail is saved the steps run in order: history row, campaign sent counter, client
    // sent counter, then the marketing notification.
    return detailService.save(detail).flatMap(s -> {
      MessageStatusHistory history = MessageStatusHistory.builder()
          .messageId(s.getMessageId())
          .status("SENT")
          .rawPayload(response)
          .build();
      return historyService.save(history)
          .then(statusService.incrementSentCount(campaignId))
          .then(clientService.incrementSentCount(s.getClientId()))
          .then(Mono.deferContextual(ctx -> {
              // X-SOURCE is read from the subscriber's Reactor context and is null when the caller
              // did not put it there.
              String source = (String) ctx.getOrDefault("X-SOURCE", null);
              return marketingNotificationService.notifySuccess(s, phone.getId(), source);
          }))
          .thenReturn(s);
    });
  }

  private Mono<CampaignDetail> handleSendError(CampaignDetail detail, String userPhone,
      BusinessPhone phone, Throwable e) {
    log.error("[META] Error sending to {}: {}", userPhone, e.getMessage());

    // These defaults stay when the error is not a MetaApiException or its body cannot be read:
    // code META_ERROR and the exception message.
    String code = "META_ERROR";
    String desc = e.getMessage();
    boolean dailyLimitReached = false;

    if (e instanceof MetaApiException metaEx) {
      String errorBody = metaEx.getErrorBody();
      if (errorBody != null) {
        try {
          JsonNode root = JsonUtils.readTree(errorBody);
          if (root != null) {
            JsonNode errorNode = root.path("error");
            if (!errorNode.isMissingNode()) {
              // Example: error.code 7, message Bad param and error_data.details Bad id give code 7
              // and description Bad param (Bad id); a missing details field reads as an empty
              // string and adds nothing.
              code = errorNode.path("code").asText(code);
              desc = errorNode.path("message").asText(desc);
              String dataDetails = errorNode.path("error_data").path("details").asText();
              if (dataDetails != null && !dataDetails.isBlank()) {
                desc = desc + " (" + dataDetails + ")";
              }
            }
          }
        } catch (Exception ex) {
          // A parse failure keeps the defaults instead of failing the error handling.
          log.warn("Could not parse Error Body: {}", ex.getMessage());
        }

        // The daily-limit check is a substring match on the raw body, so it runs even when parsing
        // failed.
        if (errorBody.contains("\"code\":131048")) {
          log.error("[COOLDOWN] Daily limit (131048). Setting cooldown for {}", phone.getPhoneNumber());
          dailyLimitReached = true;
        }
      }
    }

    String finalCode = code;
    String finalDesc = desc;
    // On a daily limit the phone's cooldown is set before the detail is marked FAILED.
    if (dailyLimitReached) {
      return phoneService.setCooldownUntilNextDay(phone.getPhoneId())
          .then(markAsFailed(detail, finalCode, finalDesc));
    }

    return markAsFailed(detail, finalCode, finalDesc);
  }

  private Mono<CampaignDetail> markAsFailed(CampaignDetail detail, String code, String desc) {
    detail.setMessageStatus("FAILED");
    detail.setErrorCode(code);
    detail.setErrorDescription(desc);
    detail.setFailedAt(LocalDateTime.now());

    // A failure before any send has no message id, so the history row gets ERR- plus a random
    // UUID; this id is not written back to the detail.
    String msgId = detail.getMessageId() != null
        ? detail.getMessageId()
        : "ERR-" + UUID.randomUUID().toString();

    return detailService.save(detail).flatMap(s -> {
      MessageStatusHistory history = MessageStatusHistory.builder()
          .messageId(msgId)
          .status("FAILED")
          .errorCode(code)
          .errorDescription(desc)
          .build();
      // After the history row is saved, the failed counters are updated using the detail's own
      // campaign and client ids.
      return historyService.save(history)
          .then(statusService.incrementFailedCount(detail.getCampaignId()))
          .then(clientService.incrementFailedCount(detail.getClientId()))
          .thenReturn(s);
    });
  }

  private Mono<Void> processGlobalExecutionError(Long campaignId, Throwable e) {
    log.error("Global ERROR in campaign {}: {}", campaignId, e.getMessage());
    // Sets status ERROR; execute and executeDirect then swallow the error and complete empty.
    return statusService.updateStatus(campaignId, "ERROR").then();
  }

  public CampaignExecutionServiceImpl(final CampaignRepository repository, final MetaMessageService metaMessageService, final CampaignDetailService detailService, final BusinessPhoneService phoneService, final ClientService clientService, final RedissonClient redissonClient, final CampaignAssetService assetService, final CampaignStatusService statusService, final MetaMapper metaMapper, final MessageStatusHistoryService historyService, final TemplateCatalogRepository templateCatalogRepository, final MarketingNotificationService marketingNotificationService, final AgentService agentService) {
    this.repository = repository;
    this.metaMessageService = metaMessageService;
    this.detailService = detailService;
    this.phoneService = phoneService;
    this.clientService = clientService;
    this.redissonClient = redissonClient;
    this.assetService = assetService;
    this.statusService = statusService;
    this.metaMapper = metaMapper;
    this.historyService = historyService;
    this.templateCatalogRepository = templateCatalogRepository;
    this.marketingNotificationService = marketingNotificationService;
    this.agentService = agentService;
  }
}
