/*
 * Declares reactive channel operations: paged listing by business phone id or by business phone
 * string, lookup by id or value, and create, update and delete.
 */
package com.lanvedor.campaign.service.services;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.PagedResponse;
import com.lanvedor.campaign.entity.Channel;

import reactor.core.publisher.Mono;

public interface ChannelService {

    Mono<PagedResponse<ChannelDto>> findAll(Integer page, Integer size, Long businessPhoneId);
    
    Mono<PagedResponse<ChannelDto>> findByBusinessPhone(String businessPhone, Integer page, Integer size);
    
    Mono<ChannelDto> findById(Long id);
    
    Mono<ChannelDto> findByValue(String value);
    
    /**
     * create and update take the Channel entity but return a ChannelDto.
     */
    Mono<ChannelDto> create(Channel channel);
    
    Mono<ChannelDto> update(Long id, Channel channel);
    
    Mono<Void> delete(Long id);
}
