/*
 * Declares the reactive client operations: lookups scoped either by a Long business phone id or by
 * a phone string, saving, get-or-create variants, per-client counters and blocking. Single results
 * come back as Mono, collections as Flux, and calls with only a side effect as Mono<Void>.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.entity.Client;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ClientService {
    Flux<Client> findAll(Long businessPhoneId);
    Flux<Client> findAllForPhone(String phone);
    Mono<Client> findById(Integer id);
    Mono<Client> findByIdForPhone(Integer id, String phone);
    Mono<Void> deleteForPhone(Integer id, String phone);
    Mono<Client> findByIdentification(Long businessPhoneId, String identification);
    Mono<Client> findByPrimaryPhone(Long businessPhoneId, String primaryPhone);
    Mono<Client> save(Client client);
    /**
     * Both ensure variants take the business phone id and the phone; one adds a display name, the
     * other a string-to-string variable map.
     */
    Mono<Client> ensureClientExists(Long businessPhoneId, String phone, String name);
    Mono<Client> ensureClientExistsWithVariables(Long businessPhoneId, String phone, Map<String, String> variables);
    Mono<Void> incrementResponseStats(Integer clientId);
    Mono<Void> incrementSentCount(Integer clientId);
    Mono<Void> incrementDeliveredCount(Integer clientId);
    Mono<Void> incrementReadCount(Integer clientId);
    Mono<Void> incrementFailedCount(Integer clientId);
    Mono<Client> blockClient(Integer clientId);
    Mono<Void> delete(Integer id);
}
