/*
 * Reactive R2DBC access to business phone rows in t_business_phone, found by phone number or phone
 * id, plus one native query that maps chosen columns of a phone onto BusinessPhoneDTO.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface BusinessPhoneRepository extends R2dbcRepository<TBusinessPhone, Long> {
    Mono<TBusinessPhone> findByPhoneNumber(String phoneNumber);
    Mono<TBusinessPhone> findByPhoneId(String phoneId);

    Mono<Long> findIdByPhoneId(String phoneId);

    /**
     * Columns bind to DTO properties by name; a phoneId with no row gives an empty Mono.
     */
    @Query("SELECT phone_name, description as description, phone_number, phone_business_id, phone_id, active " +
            "FROM t_business_phone " +
            "WHERE phone_id = :phoneId")
    Mono<BusinessPhoneDTO> getStateServer4notify(String phoneId);


}
