/*
 * Keeps the state of each campaign message as one field in a single Redis hash: the message id is
 * the field and the state is the value. Reads and writes allow 5 seconds per attempt. Because the
 * timeout sits before retryWhen, each retry gets a fresh 5 seconds, with up to 3 retries using
 * exponential backoff that starts at 200 ms. Once retries run out, the error is logged and
 * replaced by a fallback (false or empty) instead of being passed on. delete is the exception: it
 * has no timeout, retry or fallback.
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
public class MessageStateCacheService {

    private static final Logger log = LoggerFactory.getLogger(MessageStateCacheService.class);
    /**
     * Every state shares this one hash key, and nothing in this class sets an expiry on it.
     */
    private static final String REDIS_HASH_KEY = "states-messages-campaign:ids";
    private final ReactiveRedisTemplate<String, String> redisTemplate;

    public MessageStateCacheService(ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }


    /**
     * On failure after all retries, this yields false instead of an error signal.
     */
    public Mono<Boolean> setState(String id, String state) {
        return redisTemplate.opsForHash()
                .put(REDIS_HASH_KEY, id, state)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al guardar el estado en Redis para ID {}: {}", id, e.getMessage(), e);
                    return Mono.just(false);
                });
    }

    /**
     * A missing id and a failed lookup both give an empty Mono, so callers cannot tell the two
     * apart.
     */
    public Mono<String> getState(String id) {
        return redisTemplate.opsForHash().get(REDIS_HASH_KEY, id)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .map(Object::toString)
                .onErrorResume(e -> {
                    log.error("Fallo al obtener el estado de Redis para ID {}: {}", id, e.getMessage(), e);
                    return Mono.empty();
                });
    }

    public Mono<Boolean> exists(String id) {
        return redisTemplate.opsForHash()
                .hasKey(REDIS_HASH_KEY, id)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al verificar la existencia del ID {} en Redis: {}", id, e.getMessage(), e);
                    return Mono.just(false);
                });
    }

    /**
     * flatMap runs the lookups at the same time, so entries can arrive in a different order than
     * the input ids. Ids with no stored value produce no entry. The error fallback wraps the whole
     * flux, so one id failing after its retries ends the stream, keeping only the entries already
     * emitted.
     */
    public Flux<Map.Entry<String, String>> getStateBatch(List<String> ids) {
        return Flux.fromIterable(ids)
                .flatMap(id ->
                        redisTemplate.opsForHash().get(REDIS_HASH_KEY, id)
                                .timeout(Duration.ofSeconds(5))
                                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                                .map(value -> Map.entry(id, value.toString()))
                )
                .onErrorResume(e -> {
                    log.error("Fallo al obtener el batch de estados en Redis: {}", e.getMessage(), e);
                    return Flux.empty();
                });
    }

    /**
     * Gives the number of fields removed (0 if the id was absent), and any Redis error reaches the
     * caller unchanged.
     */
    public Mono<Long> delete(String id) {
        return redisTemplate.opsForHash().remove(REDIS_HASH_KEY, id);
    }
}
