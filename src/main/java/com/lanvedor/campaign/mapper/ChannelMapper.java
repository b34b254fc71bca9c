/*
 * Maps Channel entities to and from ChannelDto and the create and update requests, and merges a
 * partial Channel into a loaded one. Every method treats null input as nothing to do: it returns
 * null or leaves the target untouched.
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
                .integrationEnabled(entity.getIntegrationEnabled())
                .crmFlowEnabled(entity.getCrmFlowEnabled())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    /**
     * toDto reads the integrationEnabled and crmFlowEnabled flags, but this method does not write
     * them back, so an entity built from a DTO does not carry them.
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
     * Takes only channel, value and businessPhoneId; id and status stay unset.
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
     * Builds the same three-field partial Channel as a create request. Such a Channel fits as the
     * update argument of updateEntity, which applies only its non-null fields.
     */
    public Channel toEntity(UpdateChannelRequest request) {
        if (request == null) return null;
        return Channel.builder()
                .channel(request.getChannel())
                .value(request.getValue())
                .businessPhoneId(request.getBusinessPhoneId())
                .build();
    }

    /**
     * Null fields in update keep the existing values, so no field can be cleared this way; the id,
     * status and flags of existing are never changed.
     */
    public void updateEntity(Channel update, Channel existing) {
        if (update == null || existing == null) return;
        if (update.getChannel() != null) existing.setChannel(update.getChannel());
        if (update.getValue() != null) existing.setValue(update.getValue());
        if (update.getBusinessPhoneId() != null) existing.setBusinessPhoneId(update.getBusinessPhoneId());
    }
}
