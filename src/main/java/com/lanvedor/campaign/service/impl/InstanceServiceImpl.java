/*
 * Fetches the phone instances that have a base path through BusinessPhoneDAO's native query and
 * returns them as a single list.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.dto.InstanceStateDTO;
import com.lanvedor.campaign.repository.BusinessPhoneDAO;
import com.lanvedor.campaign.service.InstanceService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class InstanceServiceImpl implements InstanceService {

    private final BusinessPhoneDAO businessPhoneDAO;

    public InstanceServiceImpl(final BusinessPhoneDAO businessPhoneDAO) {
        this.businessPhoneDAO = businessPhoneDAO;
    }

    @Override
    public Mono<List<InstanceStateDTO>> getAvailableInstances() {
        log.info("Fetching available instances with basePath not null");
        // Rows with a null base_path are filtered out by the query itself; when none match, the
        // caller gets an empty list, not an empty Mono.
        return businessPhoneDAO.findAllInstancesByBasePathNotNull()
                .collectList()
                .flatMap(instances -> Mono.just(instances));
    }
}
