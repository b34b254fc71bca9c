/*
 * Declares two reactive lookups: a BusinessPhoneDTO chosen by a Boolean state, and a Long ID.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;

import reactor.core.publisher.Mono;

public interface BusinessPhoneService {

     Mono<BusinessPhoneDTO> getStateServer4notify(Boolean state);

     Mono<Long> findIdByPhoneId();

}
