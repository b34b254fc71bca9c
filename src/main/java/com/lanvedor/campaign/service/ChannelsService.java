/*
 * Contract for reading every channel as one list and for saving a channel built from a DTO.
 */
package com.lanvedor.campaign.service;

import com.lanvedor.campaign.dto.ChannelsDTO;
import com.lanvedor.campaign.entity.Channels;

import java.util.List;

import reactor.core.publisher.Mono;

public interface ChannelsService {
    Mono<List<Channels>> findAllChannels();
    Mono<Void> saveChannels(ChannelsDTO business);
}
