/*
 * Maps message ids (wamid) to campaign ids in one Redis hash, using the ids exactly as given, with
 * no normalization. Put, get, existence and batch reads time out after 5 seconds per attempt,
 * retry up to three times from 200 ms, and then fall back to false or empty. Delete and
 * deleteByValue have no timeout, retry or fallback. deleteByValue is the reverse lookup, scanning
 * entries to find a field by its campaign id.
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
public class RelationCampaignStated {


    private static final Logger log = LoggerFactory.getLogger(RelationCampaignStated.class);

    private final ReactiveRedisTemplate<String, String> redisTemplate;
    private static final String REDIS_HASH_KEY = "relation-campaign-stated";

    public RelationCampaignStated(ReactiveRedisTemplate<String, String> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public Mono<Boolean> setData(String wamid, String id_campaign) {
        return redisTemplate.opsForHash()
                .put(REDIS_HASH_KEY, wamid, id_campaign)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al guardar el id en Redis para wamid {}: {}", wamid, e.getMessage(), e);
                    return Mono.just(false); // si falla, no guardar en Redis
                });
    }

    public Mono<String> getData(String wamid) {
        return redisTemplate.opsForHash()
                .get(REDIS_HASH_KEY, wamid)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .map(Object::toString)
                .onErrorResume(e -> {
                    log.error("Fallo al obtener el id de Redis para wamid {}: {}", wamid, e.getMessage(), e);
                    return Mono.empty(); // continuar sin cache
                });
    }

    public Mono<Boolean> exists(String wamid) {
        return redisTemplate.opsForHash()
                .hasKey(REDIS_HASH_KEY, wamid)
                .timeout(Duration.ofSeconds(5))
                .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                .onErrorResume(e -> {
                    log.error("Fallo al verificar la existencia del wamid {} en Redis: {}", wamid, e.getMessage(), e);
                    return Mono.just(false);
                });
    }



    public Flux<Map.Entry<String, String>> getDataBatch(List<String> wamids) {
    // Lookups run concurrently, so entries come in completion order; ids with no field are
    // skipped, and an error in any lookup ends the whole flux, keeping only the entries already
    // emitted.
    return Flux.fromIterable(wamids)
            .flatMap(id -> 
                redisTemplate.opsForHash()
                        .get(REDIS_HASH_KEY, id)
                        .timeout(Duration.ofSeconds(5))
                        .retryWhen(Retry.backoff(3, Duration.ofMillis(200)))
                        .map(value -> Map.entry(id, value.toString())) 
            )
            .onErrorResume(e -> {
                log.error("Fallo al obtener el batch de wamid en Redis: {}", e.getMessage(), e);
                return Flux.empty(); // continuar sin cache
            });
}


    public Mono<Long> delete(String wamid) {
        // Errors reach the caller unchanged; the count is 0 when the wamid had no field.
        return redisTemplate.opsForHash()
                .remove(REDIS_HASH_KEY, wamid);
    }

    public Mono<Long> deleteByValue(String id_campaign) {
    // Streams the hash's entries until a match is found. Only the first field whose value equals
    // id_campaign is removed, so other wamids with the same campaign id stay. The result is empty
    // when nothing matches, otherwise the removed count.
    return redisTemplate.opsForHash()
            .entries(REDIS_HASH_KEY) // obtenemos todas las entradas del hash
            .filter(entry -> id_campaign.equals(entry.getValue().toString()))
            .map(entry -> entry.getKey()) // pasamos a la key
            .next() // tomamos solo el primero que encuentra y luego se corta
            .flatMap(field -> redisTemplate.opsForHash().remove(REDIS_HASH_KEY, field)); // eliminamos el campo
            }


}
