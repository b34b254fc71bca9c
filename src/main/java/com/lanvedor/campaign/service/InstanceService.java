/*
 * Contract for returning the stored phone instances as one list.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.dto.InstanceStateDTO;

import java.util.List;

import reactor.core.publisher.Mono;

public interface InstanceService {
    Mono<List<InstanceStateDTO>> getAvailableInstances();
}
