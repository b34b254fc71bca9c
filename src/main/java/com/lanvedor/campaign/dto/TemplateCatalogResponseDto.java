/*
 * Response view of one catalog template, serialized to JSON with its null top-level fields
 * dropped, so an unset summary, location or file list does not appear. The raw components tree
 * sits next to the derived HeaderInfo, BodyInfo and ButtonInfo summaries, and FileInfo lists the
 * linked files. The outer class and all four nested classes implement Serializable with version id
 * 1.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Template catalog entry with header, body and button summaries worked out from its components,
 * and the files linked to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateCatalogResponseDto implements java.io.Serializable {
    /**
     * Pinned so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String metaId;
    private String name;
    private String category;
    private String language;
    private String status;
    private String qualityScore;

    /**
     * These three defaults are boxed, so an unset value is null and, under NON_NULL, left out of
     * the JSON.
     */
    private Boolean requiresResponseDefault;
    private Boolean storeResponseDefault;
    private String responseConditionDefault;

    /**
     * The location header parts are held as strings, not numbers, and each is omitted when null.
     */
    private String headerLocationLat;
    private String headerLocationLon;
    private String headerLocationName;
    private String headerLocationAddress;

    private HeaderInfo header;
    private BodyInfo body;
    private List<ButtonInfo> buttons;
    /**
     * Raw components as a Jackson tree, carried next to the summaries built from them.
     */
    private JsonNode components;
    private List<FileInfo> files;

    private LocalDateTime lastSyncAt;
    private LocalDateTime updatedAt;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HeaderInfo implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private String type;
        /**
         * Boxed, so null stays distinct from an explicit false.
         */
        private Boolean hasVariable;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BodyInfo implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Boxed, so null stays distinct from a count of zero.
         */
        private Integer variablesCount;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ButtonInfo implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private String type;
        private String text;
        private Boolean hasVariable;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FileInfo implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
        private Long id;
        private String fileUrl;
        private String fileName;
        private String fileType;
        private String assetKey;
        private String assetValue;
    }
}
