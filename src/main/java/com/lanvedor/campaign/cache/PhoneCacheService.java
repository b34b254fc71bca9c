/*
 * Maps a phone identifier string to a numeric phone id, stored as a plain Redis string key with a
 * 24-hour expiry. Writes turn a false result from Redis into an error. Reads parse the stored text
 * back into a Long, and a missing, expired or non-numeric value all give an empty Mono.
 */
package com.lanvedor.campaign.cache;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ReactiveRedisTemplate;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Service
public class PhoneCacheService {


    private static final Logger log = LoggerFactory.getLogger(PhoneCacheService.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;

    /**
     * Setting the value again overwrites it and restarts the 24-hour expiry. This write has no
     * timeout or retry.
     */
    public Mono<Boolean> setPhoneId(String phoneMetaIdentifier, Long phoneId) {
        return redisTemplate.opsForValue()
                .set(phoneMetaIdentifier, String.valueOf(phoneId), Duration.ofHours(24))
                .flatMap(success -> {
                    if (success) {
                        log.info("Phone ID set in Redis: {} -> {}", phoneMetaIdentifier, phoneId);
                        return Mono.just(true);
                    } else {
                        log.error("Failed to set phone ID in Redis: {} -> {}", phoneMetaIdentifier, phoneId);
                        return Mono.error(new RuntimeException("Failed to set phone ID in Redis"));
                    }
                });
    }

    /**
     * The try/catch only covers parsing. A Redis failure or timeout that remains after the 3
     * retries is not caught, so it reaches the caller as an error.
     */
    public Mono<Long> getPhoneIdByPhoneIdentifier(String phoneMetaIdentifier) {
        return redisTemplate.opsForValue().get(phoneMetaIdentifier)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .flatMap(value -> {
                    try {
                        return Mono.just(Long.parseLong(value.toString()));
                    } catch (NumberFormatException e) {
                        return Mono.empty();
                    } catch (Exception e) {
                        log.error("Error retrieving phone ID from Redis: {}", e.getMessage(), e);
                        return Mono.empty();
                    }
                })
                .switchIfEmpty(Mono.empty());
    }

    public PhoneCacheService(final ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
