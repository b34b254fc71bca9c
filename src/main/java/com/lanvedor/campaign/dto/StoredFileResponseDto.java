/*
 * Holds a stored file's URL, name, content type and folder with asset and template identifiers,
 * built through the Lombok builder.
 */
package com.lanvedor.campaign.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class StoredFileResponseDto {
    private String fileUrl;
    private String filename;
    private String contentType;
    private String folder;
    private String externalId;
    private Long assetId;
    private String templateName;
    private Long templateCatalogId;
    private String assetKey;
}
