/*
 * Caches a campaign id per phone number in one Redis hash, keyed by the phone after normalization
 * to a 12-digit form starting with 593. Every method normalizes the phone it gets, so callers pass
 * raw strings. Writes, reads, existence checks and batch reads each time out after 5 seconds per
 * attempt and retry up to three times with growing delays from 200 ms. After that they fall back
 * to false or empty instead of failing the caller, while delete passes errors through.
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
public class ClientCacheService {

    private static final Logger log = LoggerFactory.getLogger(ClientCacheService.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;
    /**
     * All entries share this one hash, so a phone maps to at most one campaign id and a later
     * setData replaces the earlier one.
     */
    private static final String REDIS_HASH_KEY = "client-phone";

    public ClientCacheService(ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public Mono<Boolean> setData(String phone, String id_campaign) {
        // Deferring builds the Redis call, including normalization, at subscription time, so each
        // retry resubscribes to a freshly built call; the timeout sits before retryWhen and so
        // limits each attempt rather than the whole sequence.
        return Mono.defer(() -> redisTemplate.opsForHash()
                .put(REDIS_HASH_KEY, normalizePhone(phone), id_campaign))
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al guardar el phone en Redis para client {}: {}", phone, e.getMessage(), e);
                    return Mono.just(false); // si falla, no guardar en Redis
                });
    }

    public Mono<String> getData(String phone) {
        return Mono.defer(() -> redisTemplate.opsForHash()
                .get(REDIS_HASH_KEY, normalizePhone(phone)))
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .map(Object::toString)
                .onErrorResume(e -> {
                    log.error("Fallo al obtener el phone de Redis para client {}: {}", phone, e.getMessage(), e);
                    // A missing field and a failed read both complete empty, so callers treat both
                    // as a cache miss.
                    return Mono.empty(); // continuar sin cache
                });
    }

    public Mono<Boolean> exists(String phone) {
        return Mono.defer(() -> redisTemplate.opsForHash()
                .hasKey(REDIS_HASH_KEY, normalizePhone(phone)))
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al verificar la existencia del client {} en Redis: {}", phone, e.getMessage(), e);
                    return Mono.just(false);
                });
    }

    public Flux<Map.Entry<String, String>> getDataBatch(List<String> phones) {
        // Phones are looked up concurrently through flatMap, so entries arrive in completion order
        // rather than list order; phones with no field are skipped, and each entry's key is the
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
                    // only the entries already emitted.
                    log.error("Fallo al obtener el batch de wamid en Redis: {}", e.getMessage(), e);
                    return Flux.empty(); // continuar sin cache
                });
    }

    public Mono<Long> delete(String phone) {
        String normalizedPhone = normalizePhone(phone);
        // No timeout, retry or fallback here: errors are logged and passed on to the subscriber,
        // and the count is 0 when the field did not exist.
        return redisTemplate.opsForHash()
                .remove(REDIS_HASH_KEY, normalizedPhone)
                .doOnSuccess(count -> log.info("Eliminado {} de Redis ({} registros afectados)", normalizedPhone, count))
                .doOnError(e -> log.error("Error al eliminar {} de Redis: {}", normalizedPhone, e.getMessage()));
    }


    /**
     * Strips every non-digit, then accepts two shapes: a 10-digit number starting with 0, such as
     * "091-234-5678", which becomes "0912345678" and then "593912345678"; or a 12-digit number
     * starting with 593, such as "+593 91 234 5678", which stays "593912345678". Anything else,
     * including null or blank input, returns null.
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
