/*
 * Maps Channel entities to and from DTOs and create/update requests, returning null for a null
 * input instead of throwing.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.ChannelDto;
import com.lanvedor.campaign.dto.CreateChannelRequest;
import com.lanvedor.campaign.dto.UpdateChannelRequest;
import com.lanvedor.campaign.entity.Channel;

import org.springframework.stereotype.Component;

@Component
public class ChannelMapper {

    public ChannelDto toDto(Channel entity) {
        if (entity == null) return null;
        return ChannelDto.builder()
                .id(entity.getId())
                .channel(entity.getChannel())
                .value(entity.getValue())
                .businessPhoneId(entity.getBusinessPhoneId())
                .status(entity.getStatus())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * Copies every DTO field, id and status included.
     */
    public Channel toEntity(ChannelDto dto) {
        if (dto == null) return null;
        return Channel.builder()
                .id(dto.getId())
                .channel(dto.getChannel())
                .value(dto.getValue())
                .businessPhoneId(dto.getBusinessPhoneId())
                .status(dto.getStatus())
                .updatedAt(dto.getUpdatedAt())
                .build();
    }

    /**
     * A new channel gets only channel, value and businessPhoneId. id, status and updatedAt are
     * left to the builder's defaults.
     */
    public Channel toEntity(CreateChannelRequest request) {
        if (request == null) return null;
        return Channel.builder()
                .channel(request.getChannel())
                .value(request.getValue())
                .businessPhoneId(request.getBusinessPhoneId())
                .build();
    }

    /**
     * Overwrites all three editable fields in place, so a null in the request clears the stored
     * value. id, status and updatedAt are untouched, and nothing is saved here.
     */
    public void updateEntity(UpdateChannelRequest request, Channel existing) {
        if (request == null || existing == null) return;
        existing.setChannel(request.getChannel());
        existing.setValue(request.getValue());
        existing.setBusinessPhoneId(request.getBusinessPhoneId());
    }
}
