/*
 * Declares reads of flow submissions: a paged list per Long flow id, and an unpaged List per
 * contact phone and business phone id.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.FlowSubmissionDto;
import com.lanvedor.campaign.dto.PagedResponse;

import java.util.List;

import reactor.core.publisher.Mono;

public interface FlowResponseService {
    Mono<PagedResponse<FlowSubmissionDto>> findAllByFlow(Long flowId, Integer page, Integer size);
    Mono<List<FlowSubmissionDto>> findAllByContact(String contactPhone, Long businessPhoneId);
}
