/*
 * Sends WhatsApp template messages to a business phone's Meta messages endpoint, throttled by a
 * Redisson rate limiter in Redis keyed per application and phone id, so every instance sharing
 * Redis draws from one budget. Each send waits for a permit, builds the payload with MetaMapper,
 * and then either returns a fabricated Meta-style reply in simulation mode or posts through
 * WebClientUtils. Failures carrying the pair-limit code 131056 or HTTP 429 are retried with
 * exponential backoff. Failures still left after retrying are tallied in two in-memory counters.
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Service
public class MetaMessageServiceImpl implements MetaMessageService {

    private static final Logger log = LoggerFactory.getLogger(MetaMessageServiceImpl.class);

    private final WebClient webClient;
    private final MetaMapper metaMapper;
    private final WebClientUtils webClientUtils;
    private final RedissonClient redissonClient;

    @Value("${whatsapp.meta.api.url}")
    private String metaApiUrl;

    @Value("${whatsapp.meta.api.token}")
    private String apiToken;

    @Value("${whatsapp.meta.simulation.enabled:false}")
    private boolean simulationEnabled;

    /**
     * Defaults to 80 permits per second for each phone id, applied when that phone's limiter is
     * first configured.
     */
    @Value("${whatsapp.meta.rate-limit.permits:80}")
    private int rateLimitPermits;

    /**
     * Prefixing limiter keys with the application name keeps different services' limiters apart in
     * a shared Redis.
     */
    @Value("${spring.application.name}")
    private String applicationName;

    /**
     * Three retries starting at 1 s and capped at 5 s mean Reactor's backoff waits roughly 1 s, 2
     * s and 4 s, each with random jitter, so a single send can take several seconds before it
     * fails.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long INITIAL_BACKOFF_MS = 1000; // 1 segundo
    private static final long MAX_BACKOFF_MS = 5000;    // 5 segundos

    public MetaMessageServiceImpl(@Qualifier("metaWebClient") WebClient webClient,
                                 MetaMapper metaMapper,
                                 WebClientUtils webClientUtils,
                                 RedissonClient redissonClient) {
        this.webClient = webClient;
        this.metaMapper = metaMapper;
        this.webClientUtils = webClientUtils;
        this.redissonClient = redissonClient;
    }

    /**
     * Tallies of 429 and 131056 failures that survive the retries; they live only in this
     * instance's memory.
     */
    private final AtomicInteger rateLimitCounter = new AtomicInteger(0);
    private final AtomicInteger peerLimitCounter = new AtomicInteger(0);
    /**
     * Keys already configured by this instance, so trySetRate reaches Redis once per key per
     * instance; the set starts empty after every restart.
     */
    private final Set<String> initializedRateLimiters = ConcurrentHashMap.newKeySet();

    @Override
public Mono<JsonNode> sendTemplateMessage(BusinessPhone businessPhone, String to, String templateName, String language, JsonNode components, Long campaignId) {
        // Asegurar que la URL tenga el formato correcto
        String baseUrl = metaApiUrl;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url = baseUrl + "/" + businessPhone.getPhoneId() + "/messages";

        String token = businessPhone.getApiToken() != null ? businessPhone.getApiToken() : apiToken;
        
        // --- INICIALIZACIÓN Y CONFIGURACIÓN DE RATE LIMITER (Redis Compartido) ---
        String rateLimitKey = applicationName + ":meta:ratelimit:" + businessPhone.getPhoneId();
        RRateLimiter rateLimiter = redissonClient.getRateLimiter(rateLimitKey);
        
        log.info("[DEBUG] Iniciando envío de plantilla para {}", to);

        // Solo configuramos los permisos la primera vez por cada número de teléfono
        Mono<Void> initMono;
        if (initializedRateLimiters.contains(rateLimitKey)) {
            initMono = Mono.empty();
        } else {
            // trySetRate writes a rate only when the key has none stored, so an earlier setting
            // from any instance wins and a changed permits value does not alter an existing key;
            // the key joins the local set only after the call succeeds.
            initMono = Mono.fromCompletionStage(
                rateLimiter.trySetRateAsync(RateType.OVERALL, rateLimitPermits, 1, RateIntervalUnit.SECONDS).toCompletableFuture()
            ).doOnSuccess(v -> initializedRateLimiters.add(rateLimitKey)).then();
        }
            
        // The rate is set before the first acquire, and acquireAsync(1) holds the send until a
        // permit is free in the shared budget.
        return initMono
                .then(Mono.fromCompletionStage(() -> rateLimiter.acquireAsync(1).toCompletableFuture()))
                .then(Mono.defer(() -> {
                    // Building inside defer means every resubscription from the retryWhen below
                    // builds and sends the request again, after also acquiring a fresh permit.
                    JsonNode payload = metaMapper.buildMetaPayload(templateName, language, sanitizePhone(to), components);

                    // Simulation is checked only after the permit is taken, so simulated sends
                    // still use up the shared rate budget.
                    if (simulationEnabled) {
                        log.info("[SIMULATION] Simulando envío a Meta para {} | template: {} | campaignId: {}", to, templateName, campaignId);
                        return Mono.just(ResponseEntity.ok(buildSimulatedMetaResponse(to)));
                    }

                    return webClientUtils.handleWebClientResponse(
                            webClient.post()
                                    .uri(url)
                                    .header(HttpHeaders.AUTHORIZATION, "Bearer " + token)
                                    .bodyValue(payload),
                            JsonNode.class,
                            "Send template message to " + to,
                            "META",
                            url,
                            "POST",
                            payload,
                            campaignId,
                            to
                    );
                }))
                .flatMap(response -> Mono.justOrEmpty(response.getBody()))
                .retryWhen(createIntelligentRetrySpec(to))
                .doOnError(MetaApiException.class, ex -> {
                    String body = ex.getErrorBody();
                    // The error body is searched as raw text, so both spacings of the code field
                    // are matched; 131056 is checked before the status, so a pair-limit 429 counts
                    // only as a pair-limit failure.
                    if (body != null && (body.contains("\"code\":131056") || body.contains("\"code\": 131056"))) {
                        peerLimitCounter.incrementAndGet();
                    } else if (ex.getStatus() == HttpStatus.TOO_MANY_REQUESTS) {
                        rateLimitCounter.incrementAndGet();
                    }
                });
    }

    /**
     * Crea una estrategia de reintento inteligente con backoff exponencial
     * 
     * @param phoneNumber Número de teléfono para logging
     */
    private Retry createIntelligentRetrySpec(String phoneNumber) {
        // onRetryExhaustedThrow rethrows the last failure itself, so callers see the original
        // MetaApiException instead of Reactor's retry-exhausted wrapper.
        return Retry.backoff(MAX_RETRY_ATTEMPTS, Duration.ofMillis(INITIAL_BACKOFF_MS))
                .maxBackoff(Duration.ofMillis(MAX_BACKOFF_MS))
                .onRetryExhaustedThrow((spec, signal) -> signal.failure())
                .filter(throwable -> {
                    // Only MetaApiException can qualify for a retry; network errors and other
                    // exceptions fail at once.
                    if (throwable instanceof MetaApiException metaException) {
                        HttpStatusCode status = metaException.getStatus();
                        String errorBody = metaException.getErrorBody();
                        
                        // 1. Manejo del límite de pares (131056)
                        if (errorBody != null && (errorBody.contains("\"code\":131056") || errorBody.contains("\"code\": 131056"))) {
                            log.warn("Código 131056 (Límite de pares) detectado para {} - Se reintentará", phoneNumber);
                            return true;
                        }

                        // 2. Manejo de Rate Limit estándar (429 Too Many Requests)
                        return status == HttpStatus.TOO_MANY_REQUESTS;
                    }
                    return false;
                })
                .doBeforeRetry(retrySignal -> 
                    log.warn("Reintentando envío a {} debido a límite alcanzado (Intento {})", 
                        phoneNumber, retrySignal.totalRetries() + 1)
                );
    }

    /**
     * Construye una respuesta simulada que imita el formato real de Meta
     * @param to Número de teléfono del destinatario
     * @return JsonNode con la respuesta simulada
     */
    private JsonNode buildSimulatedMetaResponse(String to) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode response = mapper.createObjectNode();
        
        response.put("messaging_product", "whatsapp");
        
        ObjectNode messageObject = mapper.createObjectNode();
        // The id is "wamid.SIMULATED_" followed by the 32 upper-case hex characters of a random
        // UUID with its dashes removed, so each simulated message gets a distinct id.
        messageObject.put("id", "wamid.SIMULATED_" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
        
        response.putArray("messages").add(messageObject);
        
        log.info("[SIMULATION] Respuesta simulada generada para {}: {}", to, response);
        return response;
    }

    private String sanitizePhone(String phone) {
        // Only "+", "-" and spaces are removed, so "+1 555-0100" becomes "15550100"; parentheses
        // and other characters pass through unchanged, and null stays null.
        if (phone == null) return null;
        return phone.replace("+", "").replace("-", "").replace(" ", "");
    }
}
