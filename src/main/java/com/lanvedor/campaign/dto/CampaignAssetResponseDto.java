/*
 * Mutable response for one file asset tied to a template catalog entry; it has only @Data, so
 * there is no builder or all-args constructor.
 */
package com.lanvedor.campaign.dto;

import lombok.Data;

@Data
public class CampaignAssetResponseDto {
    private Long id;
    private Long templateCatalogId;
    private String templateName;
    private String fileName;
    private String fileUrl;
    private String fileType;
    private String assetKey;
    private String assetValue;
    private String status;
}
