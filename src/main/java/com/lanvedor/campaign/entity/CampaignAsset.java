package com.lanvedor.campaign.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file stored for a template (e.g. its header image); assetKey/assetValue feed the template's
 * placeholders.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_campaign_files")
public class CampaignAsset {

    @Id
    private Long id;

    /**
     * templateName is a column of its own beside templateCatalogId, not read from TemplateCatalog.
     */
    private Long templateCatalogId;
    private String templateName;
    private String fileName;
    private String fileUrl;
    /**
     * fileType is a free string; no set of values is enforced here.
     */
    private String fileType;
    private String assetKey;
    private String assetValue;
    private String source;

    /** Queries skip DELETED rows, so a new asset starts ACTIVE. */
    @Builder.Default
    private String status = "ACTIVE";
}
