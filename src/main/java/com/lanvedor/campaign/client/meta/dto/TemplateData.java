/*
 * Binds one page of message templates with the paging link for the next page, if any. Callers
 * follow paging.next until it is absent. Unknown keys are ignored at every level, so new Meta
 * fields do not break parsing.
 */
package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Page of GET /{wabaId}/message_templates. Fields keep Meta's snake_case names.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateData {

    /**
     * Jackson leaves this null when the page has no data key.
     */
    private List<Template> data;
    /**
     * When this object or its next link is null, there are no further pages.
     */
    private Paging paging;

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Template {
        private String id;
        private String name;
        private String status;
        private String category;
        private String language;
        /**
         * The field is named like the JSON key, so Jackson binds it without an annotation.
         */
        private QualityScore quality_score;
        /**
         * Components are kept as raw JSON trees, so header, body and button shapes of any kind
         * pass through unchanged.
         */
        private List<JsonNode> components;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class QualityScore {
        /**
         * Only the score is kept from Meta's quality object.
         */
        private String score;
    }

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Paging {
        /**
         * Absolute URL of the next page; absent on the last page.
         */
        private String next;
    }
}
