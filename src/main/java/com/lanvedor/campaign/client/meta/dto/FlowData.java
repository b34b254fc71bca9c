package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Page of GET /{wabaId}/flows. Fields keep Meta's snake_case names.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlowData {

    /**
     * Null when the response has no data field.
     */
    private List<FlowItem> data;
    private Paging paging;

    @Data
    @NoArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FlowItem {
        private String id;
        private String name;
        private String status;
        private List<String> categories;
        private String json_version;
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
