/*
 * Keeps a campaign id per phone number in its own Redis hash of history relations, keyed by the
 * phone normalized to a 12-digit form starting with 593. It offers add, read, existence, batch
 * read and delete operations. Reads and existence checks time out after 5 seconds per attempt,
 * retry up to three times from 200 ms, and then fall back to empty or false, while delete passes
 * errors through to the caller.
 */
package com.lanvedor.campaign.cache;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Service
public class RelationCampaignHistory {

    private static final Logger log = LoggerFactory.getLogger(RelationCampaignHistory.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;
    /**
     * The field is the normalized phone and the value is the campaign id, so putting the same
     * phone again replaces its campaign id.
     */
    private static final String REDIS_HASH_KEY = "relation-campaign-history";

    public RelationCampaignHistory(ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Each attempt times out after 5 s with up to 3 retries from 200 ms; on final failure returns
     * false. A phone that normalizes to null also returns false without writing.
     */
    public Mono<Boolean> setData(String phone, String id_campaign) {
        String normalizedPhone = normalizePhone(phone);
        if (normalizedPhone == null) {
            return Mono.just(false);
        }
        // The phone is normalized once before the chain is built, so every retry resends the same
        // field and value.
        return redisTemplate.opsForHash()
                .put(REDIS_HASH_KEY, normalizedPhone, id_campaign)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al guardar el phone en Redis para history {}: {}", phone, e.getMessage(), e);
                    return Mono.just(false); // si falla, no guardar en Redis
                });
    }

    public Mono<String> getData(String phone) {
        // Deferring builds the call, including normalization, at subscription time, so each retry
        // resubscribes to a freshly built call; the timeout sits before retryWhen and limits each
        // attempt separately.
        return Mono.defer(() -> redisTemplate.opsForHash()
                .get(REDIS_HASH_KEY, normalizePhone(phone)))
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .map(Object::toString)
                .onErrorResume(e -> {
                    log.error("Fallo al obtener el phone de Redis para history {}: {}", phone, e.getMessage(), e);
                    // A missing phone and a failed read both complete empty, so callers treat both
                    // as a miss.
                    return Mono.empty(); // continuar sin cache
                });
    }

    public Mono<Boolean> exists(String phone) {
        return Mono.defer(() -> redisTemplate.opsForHash()
                .hasKey(REDIS_HASH_KEY, normalizePhone(phone)))
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al verificar la existencia del history {} en Redis: {}", phone, e.getMessage(), e);
                    return Mono.just(false);
                });
    }

    public Flux<Map.Entry<String, String>> getDataBatch(List<String> phones) {
        // Lookups run concurrently through flatMap, so entries arrive in completion order rather
        // than list order; phones with no field are skipped, and each entry's key is the
        // normalized phone.
        return Flux.fromIterable(phones)
                .flatMap(id -> {
                    String phone = normalizePhone(id);
                    return redisTemplate.opsForHash()
                            .get(REDIS_HASH_KEY, phone)
                            .timeout(Duration.ofSeconds(5))
                            .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                            .map(value -> Map.entry(phone, value.toString())); // Map.entry para guardar la pareja
                })
                .onErrorResume(e -> {
                    // An error in any single lookup ends the whole flux here, so the caller keeps
                    // only the entries emitted before it.
                    log.error("Fallo al obtener el batch de wamid en Redis: {}", e.getMessage(), e);
                    return Flux.empty(); // continuar sin cache
                });
    }

    public Mono<Long> delete(String phone) {
        String normalizedPhone = normalizePhone(phone);
        // No timeout, retry or fallback here: errors are logged and reach the subscriber, and the
        // count is 0 when the field was absent.
        return redisTemplate.opsForHash()
                .remove(REDIS_HASH_KEY, normalizedPhone)
                .doOnSuccess(count -> log.info("Eliminado {} de Redis ({} registros afectados)", normalizedPhone, count))
                .doOnError(e -> log.error("Error al eliminar {} de Redis: {}", normalizedPhone, e.getMessage()));
    }

    /**
     * Removes every non-digit, then maps a 10-digit number starting with 0 to 593 plus its last
     * nine digits, so "0912345678" becomes "593912345678"; a 12-digit number already starting with
     * 593 is returned unchanged, and all other input, including null or blank, gives null.
     */
    public String normalizePhone(String input) {
    if (input == null || input.isBlank()) return null;

    // Quitar todo lo que no sea número
    String phone = input.replaceAll("[^\\d]", "");

    // Caso 1: número local de 10 dígitos que comienza con 0 → convertir a formato internacional
    if (phone.length() == 10 && phone.startsWith("0")) {
        return "593" + phone.substring(1);
    }

    // Caso 2: ya tiene el prefijo 593 y 12 dígitos → válido
    if (phone.startsWith("593") && phone.length() == 12) {
        return phone;
    }

    // Cualquier otro caso → descartar
    return null;
}
}
