/*
 * Sends WhatsApp template messages through a phone's Meta messages endpoint, throttled per phoneId
 * by a Redisson rate limiter kept in Redis. Each call makes sure the limiter has a rate and waits
 * for one permit. It then builds the payload through MetaMapper and either returns a made-up
 * response when simulation is enabled or posts through WebClientUtils. Because retryWhen
 * resubscribes the whole chain, every retry takes a new permit and rebuilds the payload. Only Meta
 * errors with HTTP 429 or a body containing code 131056 are retried, with exponential backoff; all
 * other errors pass straight through.
 */
package com.lanvedor.campaign.client.meta.service.servicesImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.client.meta.dto.MetaApiException;
import com.lanvedor.campaign.client.meta.mapper.MetaMapper;
import com.lanvedor.campaign.client.meta.service.services.MetaMessageService;
import com.lanvedor.campaign.client.meta.utils.WebClientUtils;
import com.lanvedor.campaign.entity.BusinessPhone;

import java.time.Duration;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Slf4j
@Service
public class MetaMessageServiceImpl implements MetaMessageService {

    private final WebClient webClient;
    private final MetaMapper metaMapper;
    private final WebClientUtils webClientUtils;
    private final RedissonClient redissonClient;

    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    @Value("${whatsapp.meta.api.token}")
    private String apiToken;

    /**
     * Defaults to false, so real requests are sent unless the property enables simulation.
     */
    @Value("${whatsapp.meta.simulation.enabled:false}")
    private boolean simulationEnabled;

    /**
     * Permits per second for each phoneId, 80 unless configured.
     */
    @Value("${whatsapp.meta.rate-limit.permits:80}")
    private int rateLimitPermits;

    /**
     * Retry.backoff allows at most 3 retries, so a message gets up to 4 attempts; delays start
     * near 1000 ms, roughly double each time with jitter, and never exceed 5000 ms.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long INITIAL_BACKOFF_MS = 1000;
    private static final long MAX_BACKOFF_MS = 5000;

    public MetaMessageServiceImpl(@Qualifier("metaWebClient") WebClient webClient, MetaMapper metaMapper,
            WebClientUtils webClientUtils, RedissonClient redissonClient) {
        this.webClient = webClient;
        this.metaMapper = metaMapper;
        this.webClientUtils = webClientUtils;
        this.redissonClient = redissonClient;
    }

    private final java.util.concurrent.atomic.AtomicInteger rateLimitCounter = new java.util.concurrent.atomic.AtomicInteger(
            0);
    private final java.util.concurrent.atomic.AtomicInteger peerLimitCounter = new java.util.concurrent.atomic.AtomicInteger(
            0);

    @Override
    public Mono<JsonNode> sendTemplateMessage(BusinessPhone phone, String to, String templateName,
            String languageCode, JsonNode components, Long campaignId) {
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        // The endpoint is per sender: base URL without a trailing slash, then the phone's phoneId,
        // then "/messages".
        String url = baseUrl + "/" + phone.getPhoneId() + "/messages";
        // A null phone token falls back to the configured apiToken; a blank but non-null token is
        // kept.
        String token = phone.getApiToken() != null ? phone.getApiToken() : apiToken;

        // Usar clave específica del número de teléfono para el rate limiter
        String rateLimitKey = "meta:ratelimit:" + phone.getPhoneId();
        // The limiter is looked up by name on each call, so every process using the same Redis
        // store draws from one budget per phoneId.
        RRateLimiter rateLimiter = redissonClient.getRateLimiter(rateLimitKey);

        log.info("[DEBUG] Iniciando envío de plantilla para {}", to);

        // trySetRate only sets the rate when the key has none, so changing rateLimitPermits later
        // does not alter an existing limiter; acquire then waits until one permit is free before
        // anything else runs.
        return Mono.fromCompletionStage(() -> rateLimiter.trySetRateAsync(RateType.OVERALL, rateLimitPermits, 1,
                RateIntervalUnit.SECONDS).toCompletableFuture())
                .then(Mono.fromCompletionStage(() -> rateLimiter.acquireAsync(1).toCompletableFuture()))
                .then(Mono.defer(() -> {
                    // Built inside defer so each attempt, including retries, builds its payload
                    // after its permit is granted; the recipient is normalised by sanitizePhone
                    // first.
                    JsonNode body = metaMapper.buildMetaPayload(templateName, languageCode, sanitizePhone(to),
                            components);

                    // Simulation is checked after the permit is acquired, so simulated sends are
                    // throttled exactly like real ones.
                    if (simulationEnabled) {
                        log.info("[SIMULATION] Simulando envío a Meta para {} | template: {} | campaignId: {}", to,
                                templateName, campaignId);
                        return Mono.just(ResponseEntity.ok(buildSimulatedMetaResponse(to)));
                    }

                    // Yields a ResponseEntity whose body is unwrapped on the next step; a response
                    // with no body makes the result complete empty instead of failing.
                    return webClientUtils.handleWebClientResponse(
                            webClient.post()
                                    .uri(url)
                                    .header("Authorization", "Bearer " + token)
                                    .bodyValue(body),
                            JsonNode.class,
                            "Send template message to " + to,
                            "META",
                            url,
                            "POST",
                            body,
                            campaignId,
                            to);
                }))
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .retryWhen(createIntelligentRetrySpec(to))
                .doOnError(MetaApiException.class, e -> {
                    String errorBody = e.getErrorBody();
                    if (errorBody != null
                            && (errorBody.contains("\"code\":131056") || errorBody.contains("\"code\": 131056"))) {
                        peerLimitCounter.incrementAndGet();
                    } else if (e.getStatus() == HttpStatus.TOO_MANY_REQUESTS) {
                        rateLimitCounter.incrementAndGet();
                    }
                });
    }

    /**
     * Builds the retry policy used by sendTemplateMessage; the phone number only feeds the log
     * lines.
     */
    private Retry createIntelligentRetrySpec(String phoneNumber) {
        return Retry.backoff(MAX_RETRY_ATTEMPTS, Duration.ofMillis(INITIAL_BACKOFF_MS))
                .maxBackoff(Duration.ofMillis(MAX_BACKOFF_MS))
                .filter(throwable -> {
                    if (throwable instanceof MetaApiException metaException) {
                        HttpStatusCode status = metaException.getStatus();
                        String errorBody = metaException.getErrorBody();

                        // A plain substring test on the raw error body, matching both the compact
                        // and the spaced JSON forms of code 131056, whatever the HTTP status.
                        if (errorBody != null && (errorBody.contains("\"code\":131056")
                                || errorBody.contains("\"code\": 131056"))) {
                            log.warn("Código 131056 (Límite de pares) detectado para {} - Se reintentará", phoneNumber);
                            return true;
                        }
                        // Any other MetaApiException status, and every exception of another type,
                        // is not retried and fails at once.
                        return status == HttpStatus.TOO_MANY_REQUESTS;
                    }
                    return false;
                })
                .doBeforeRetry(retrySignal -> log.warn(
                        "Reintentando envío a {} debido a límite alcanzado (Intento {})",
                        phoneNumber,
                        retrySignal.totalRetries() + 1));
    }

    /**
     * Mimics the shape of a Meta send response: messaging_product plus a one-element messages
     * array whose id is "wamid.SIMULATED_" followed by the UUID's 32 hex digits in upper case.
     */
    private JsonNode buildSimulatedMetaResponse(String to) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode response = mapper.createObjectNode();
        response.put("messaging_product", "whatsapp");

        ObjectNode message = mapper.createObjectNode();
        message.put("id", "wamid.SIMULATED_" + UUID.randomUUID().toString().replace("-", "").toUpperCase());

        response.putArray("messages").add(message);

        log.info("[SIMULATION] Respuesta simulada generada para {}: {}", to, response);
        return response;
    }

    /**
     * Removes only "+", "-" and spaces: "+1 555-0100" becomes "15550100"; other characters such as
     * parentheses are kept.
     */
    private String sanitizePhone(String phone) {
        if (phone == null)
            return null;
        return phone.replace("+", "").replace("-", "").replace(" ", "");
    }
}
