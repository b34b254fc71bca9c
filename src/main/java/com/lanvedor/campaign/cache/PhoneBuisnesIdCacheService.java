/*
 * Stores a numeric phone id in Redis as a plain string value under a caller-supplied identifier
 * key, with a 24-hour expiry. Reads parse the value back to a Long and complete empty when the key
 * is absent or the value is not a number.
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
public class PhoneBuisnesIdCacheService {

    private static final Logger log = LoggerFactory.getLogger(PhoneBuisnesIdCacheService.class);
    
    private final ReactiveRedisTemplate<String, String> redisTemplate;

    public PhoneBuisnesIdCacheService(final ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public Mono<Boolean> setPhoneId(String phoneMetaIdentifier, Long phoneId) {
    // The write has no timeout or retry, and a false reply from Redis is turned into an error, so
    // callers see a failed set as a failure rather than as false.
    return redisTemplate.opsForValue()
        .set(phoneMetaIdentifier, String.valueOf(phoneId), Duration.ofHours(24)) // 24 horas
        .flatMap(success -> {
            if (Boolean.TRUE.equals(success)) {
                log.info("Phone ID set in Redis: {} -> {}", phoneMetaIdentifier, phoneId);
                return Mono.just(true); // Envolver el resultado en un Mono
            } else {
                log.error("Failed to set phone ID in Redis: {} -> {}", phoneMetaIdentifier, phoneId);
                return Mono.error(new RuntimeException("Failed to set phone ID in Redis")); // Lanzar un error
            }
        });
    }

    public Mono<Long> getPhoneIdByPhoneIdentifier(final String phoneMetaIdentifier) {
        // Each read attempt times out after 5 seconds with up to three retries; once the retries
        // are exhausted the error reaches the caller, since only parsing errors are caught below.
        return redisTemplate.opsForValue()
            .get(phoneMetaIdentifier)
            .timeout(Duration.ofSeconds(5))
            .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
            .flatMap(value -> {
                try {
                    // For example, "42" yields 42L, while "abc" lands in the NumberFormatException
                    // branch and yields empty.
                    return  Mono.just(Long.parseLong(value.toString()));
                } catch (NumberFormatException e) {
                    return Mono.empty(); // Return empty Mono if the phone ID is not a valid number
                }catch (Exception e) {
                    log.error("Error retrieving phone ID from Redis: {}", e.getMessage(), e);
                    return Mono.empty(); // Return empty Mono on error
                }
            })
            .switchIfEmpty(Mono.empty()); // If no value is found, return an empty Mono
    }

}
