/*
 * Reads and writes Channels rows through ChannelsDAO: the read gathers every row into one list,
 * and the write maps a DTO with ChannelsMapper, saves it and logs the stored entity.
 */
package com.lanvedor.campaign.service.impl;

import com.lanvedor.campaign.dto.ChannelsDTO;
import com.lanvedor.campaign.entity.Channels;
import com.lanvedor.campaign.mappers.ChannelsMapper;
import com.lanvedor.campaign.repository.ChannelsDAO;
import com.lanvedor.campaign.service.ChannelsService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Slf4j
@Service
public class ChannelsServiceImpl implements ChannelsService {

    private final ChannelsDAO channelsDAO;

    public ChannelsServiceImpl(final ChannelsDAO channelsDAO) { this.channelsDAO = channelsDAO;
    }

    /**
     * collectList emits an empty list when the table has no rows, so callers never get an empty
     * Mono here.
     */
    @Override
    public Mono<List<Channels>> findAllChannels() {
        // Obtener todos los registros de channels
        return channelsDAO.findAll()
                .collectList()  // Convertimos el Flux en una lista
                .flatMap(instances -> Mono.just(instances));  // Enviar la respuesta
    }

    @Override
    public Mono<Void> saveChannels(ChannelsDTO channel) {
        // then() drops the saved entity, so callers only learn that the save finished or failed;
        // the stored values reach nothing but the log.
        return channelsDAO.save(ChannelsMapper.mapToChannels(channel))
                .doOnNext(saved -> log.info("Guardado: {}", saved))  // Solo para log
                .then();
    }
}
