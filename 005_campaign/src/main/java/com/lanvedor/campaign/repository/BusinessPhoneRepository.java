/*
 * Declares reactive R2DBC access to business phone records: derived lookups by number, business id
 * or phone id, plus one native query that reads a phone's status fields into a DTO.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.phone.BusinessPhoneDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface BusinessPhoneRepository  extends R2dbcRepository<TBusinessPhone, Long> {

    Mono<TBusinessPhone> findByPhoneNumber(String phoneNumber);
    Mono<TBusinessPhone> findByPhoneBusinessId(String phoneBusinessId);
    Mono<TBusinessPhone> findByPhoneId(String phoneId);
    Mono<Long> findIdByPhoneId(String phoneId);

    /**
     * Leaves out the id column, so the DTO receives only the name, description, number, business
     * id, phone id and active flag of the matching phone_id.
     */
    @Query("SELECT phone_name, description as description, phone_number, phone_business_id, phone_id, active FROM t_business_phone WHERE phone_id = :phoneId")
    Mono<BusinessPhoneDTO> getStateServer4notify(String phoneId);

}
