/*
 * Maps t_template_catalog. Besides Meta's template data (name, language, category, status, quality
 * score and components), a row holds an optional flow link with the screen to navigate to. It also
 * keeps response-handling defaults and header location fields.
 */
package com.lanvedor.campaign.entity;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A WhatsApp message template of one business phone, as synced from Meta.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("t_template_catalog")
public class TemplateCatalog {

    @Id
    private Long id;

    private Long businessPhoneId;
    /** Meta's template id. */
    private String metaId;
    private String name;
    private String language;
    private String category;
    private String status;
    private String qualityScore;
    private JsonNode components;
    private String headerType;
    private JsonNode metadata;
    private String idempotencyKey;

    private Long flowId;
    private String flowNavigateScreen;

    /**
     * These match Campaign's requiresResponse, storeResponse and responseCondition fields by name.
     */
    private Boolean requiresResponseDefault;
    private Boolean storeResponseDefault;
    private String responseConditionDefault;

    /**
     * Latitude and longitude are kept as strings, not as numbers.
     */
    private String headerLocationLat;
    private String headerLocationLon;
    private String headerLocationName;
    private String headerLocationAddress;

    private LocalDateTime lastSyncAt;
    private LocalDateTime updatedAt;
}
