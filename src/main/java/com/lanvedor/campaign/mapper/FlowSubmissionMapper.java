/*
 * Copies a stored FlowResponse entity into a FlowSubmissionDto, carrying every field over
 * unchanged.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.FlowSubmissionDto;
import com.lanvedor.campaign.entity.FlowResponse;

import org.springframework.stereotype.Component;

/**
 * Mapper manual para {@link FlowResponse} → {@link FlowSubmissionDto}.
 * Solo se convierte hacia DTO.
 */
@Component
public class FlowSubmissionMapper {

    /**
     * Has no null check, so a null entity throws NullPointerException; responseJson and flowToken
     * are passed through exactly as stored.
     */
    public FlowSubmissionDto toDto(FlowResponse entity) {
        return FlowSubmissionDto.builder()
                .id(entity.getId())
                .businessPhoneId(entity.getBusinessPhoneId())
                .flowId(entity.getFlowId())
                .campaignDetailId(entity.getCampaignDetailId())
                .contactPhone(entity.getContactPhone())
                .flowToken(entity.getFlowToken())
                .flowName(entity.getFlowName())
                .responseJson(entity.getResponseJson())
                .wamid(entity.getWamid())
                .createdAt(entity.getCreatedAt())
                .build();
    }
}
