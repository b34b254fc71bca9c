/*
 * Declares reactive operations over business phone lines: paged listing, optionally by department
 * name, and lookups by Long id or by several string keys. It also covers save, update and delete,
 * a server-status query with optional notification, and per-phone cooldowns.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.BusinessPhoneDto;
import com.lanvedor.campaign.dto.BusinessPhoneListResponse;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.dto.ServerStatusDto;
import com.lanvedor.campaign.dto.UpdateBusinessPhoneRequest;
import com.lanvedor.campaign.entity.BusinessPhone;

import reactor.core.publisher.Mono;

public interface BusinessPhoneService {
    Mono<PagedResponse<BusinessPhoneListResponse>> findAll(Integer page, Integer size);
    Mono<PagedResponse<BusinessPhoneListResponse>> findAllByDepartmentName(String departmentName, Integer page, Integer size);

    /**
     * Returns a DTO view, while findById returns the BusinessPhone entity for the same Long id.
     */
    Mono<BusinessPhoneDto> findByIdDto(Long id);

    Mono<BusinessPhone> findById(Long id);

    Mono<BusinessPhone> findByPhoneNumber(String phoneNumber);

    Mono<BusinessPhone> findByChannelCode(String channelCode);

    Mono<BusinessPhone> findByIdentifier(String identifier);

    Mono<BusinessPhone> save(BusinessPhone businessPhone);

    Mono<BusinessPhone> update(Long id, UpdateBusinessPhoneRequest request);

    Mono<Void> deleteById(Long id);

    /**
     * Obtiene el estado actual del servidor y opcionalmente envía una notificación.
     */
    Mono<ServerStatusDto> getStateServer4notify(Boolean sendNotification);

    Mono<BusinessPhone> findByPhoneId(final String phoneId);
    Mono<BusinessPhone> findByVerifyToken(final String verifyToken);
    Mono<BusinessPhone> findFirstActiveAndHealthy();
    /**
     * Cooldowns are keyed by the phoneId string used by findByPhoneId, not the Long id.
     */
    Mono<Void> setCooldown(final String phoneId, final int minutes);
    Mono<Void> setCooldownUntilNextDay(final String phoneId);
}
