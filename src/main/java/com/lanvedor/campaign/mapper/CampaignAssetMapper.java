/*
 * Copies a CampaignAsset entity field by field into a CampaignAssetResponseDto; the bean holds no
 * state.
 */
package com.lanvedor.campaign.mapper;

import com.lanvedor.campaign.dto.CampaignAssetResponseDto;
import com.lanvedor.campaign.entity.CampaignAsset;

import org.springframework.stereotype.Component;

@Component
public class CampaignAssetMapper {

    /**
     * Has no null check, so a null asset throws NullPointerException; status and the asset key and
     * value pass through unchanged.
     */
    public CampaignAssetResponseDto toDto(CampaignAsset asset) {
        CampaignAssetResponseDto dto = new CampaignAssetResponseDto();
        dto.setId(asset.getId());
        dto.setTemplateCatalogId(asset.getTemplateCatalogId());
        dto.setTemplateName(asset.getTemplateName());
        dto.setFileName(asset.getFileName());
        dto.setFileUrl(asset.getFileUrl());
        dto.setFileType(asset.getFileType());
        dto.setAssetKey(asset.getAssetKey());
        dto.setAssetValue(asset.getAssetValue());
        dto.setStatus(asset.getStatus());
        return dto;
    }
}
