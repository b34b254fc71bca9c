/*
 * Reactive repository for TBusinessPhone rows keyed by Long, with a lookup by phoneId and a native
 * query that lists every phone that has a base path.
 */
package com.lanvedor.campaign.repository;

import com.lanvedor.campaign.dto.InstanceStateDTO;
import com.lanvedor.campaign.entity.TBusinessPhone;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface BusinessPhoneDAO extends R2dbcRepository<TBusinessPhone, Long> {

    Mono<TBusinessPhone> findByPhoneId(String phoneId);

    /**
     * Only these six columns are read, and they are mapped by column name into InstanceStateDTO
     * rather than into the entity.
     */
    @Query("SELECT phone_name, description, phone_number, active, online, base_path " +
           "FROM t_business_phone " +
           "WHERE base_path IS NOT NULL")
    Flux<InstanceStateDTO> findAllInstancesByBasePathNotNull();
}
