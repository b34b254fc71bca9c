/*
 * Builds a new Channels entity from a ChannelsDTO by copying only its id, channel and value
 * through the entity builder.
 */
package com.lanvedor.campaign.mappers;

import com.lanvedor.campaign.dto.ChannelsDTO;
import com.lanvedor.campaign.entity.Channels;

public class ChannelsMapper {

    public static Channels mapToChannels(ChannelsDTO channelsDTO) {
        return Channels.builder()
                .id(channelsDTO.getId())
                .channel(channelsDTO.getChannel())
                .value(channelsDTO.getValue())
                .build();
    }
}
