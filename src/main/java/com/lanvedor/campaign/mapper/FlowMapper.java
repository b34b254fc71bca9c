/*
 * Turns a Flow entity into a FlowResponseDto, copying every field directly except categories.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.FlowResponseDto;
import com.lanvedor.campaign.entity.Flow;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Mapper manual para {@link Flow} → {@link FlowResponseDto}.
 * El campo {@code categories} (JsonNode array) se convierte a {@code List<String>}.
 */
@Component
public class FlowMapper {

    public FlowResponseDto toDto(Flow entity) {
        // Categories always end up as a list. A null or non-array JSON value gives an empty list.
        // Each array element is read with asText, so ["SIGN_UP", 3] becomes "SIGN_UP" and "3",
        // while nested objects become empty strings.
        List<String> categories = new ArrayList<>();
        if (entity.getCategories() != null && entity.getCategories().isArray()) {
            entity.getCategories().forEach(node -> categories.add(node.asText()));
        }

        return FlowResponseDto.builder()
                .id(entity.getId())
                .businessPhoneId(entity.getBusinessPhoneId())
                .metaFlowId(entity.getMetaFlowId())
                .name(entity.getName())
                .status(entity.getStatus())
                .categories(categories)
                .flowJson(entity.getFlowJson())
                .jsonVersion(entity.getJsonVersion())
                .lastSyncAt(entity.getLastSyncAt())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }
}
