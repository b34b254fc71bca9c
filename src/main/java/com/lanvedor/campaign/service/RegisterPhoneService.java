/*
 * Contract for looking up a business phone by its phone id and for creating or updating one from a
 * DTO.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.dto.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;

import reactor.core.publisher.Mono;

public interface RegisterPhoneService {
    Mono<TBusinessPhone> findBusinessPhonebyPhoneIdentifier(String phoneIdentifier);
    Mono<String> saveOrUpdateBusinessPhone(BusinessPhoneDTO businessPhoneDTO);
}
