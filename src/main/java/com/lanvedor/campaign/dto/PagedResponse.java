/*
 * Wraps one page of results of any element type, together with its paging metadata, for JSON
 * output. NON_NULL inclusion leaves out null fields, while primitive fields are always written.
 * Both classes are Serializable with a fixed serialVersionUID and get Lombok builders, accessors
 * and constructors.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PagedResponse<T> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private List<T> content;
    private PaginationMetadata pagination;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class PaginationMetadata implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        @JsonProperty("current_page")
        private int currentPage;

        @JsonProperty("per_page")
        private int perPage;

        @JsonProperty("total_pages")
        private int totalPages;

        @JsonProperty("total_count")
        private long totalCount;

        /**
         * from and to keep their Java names in JSON, unlike the snake_case names around them.
         */
        private long from;
        private long to;

        /**
         * The navigation fields are boxed Boolean and Integer, so they can be left null and then
         * omitted from the JSON.
         */
        @JsonProperty("has_next_page")
        private Boolean hasNextPage;

        @JsonProperty("has_prev_page")
        private Boolean hasPrevPage;

        @JsonProperty("next_page")
        private Integer nextPage;

        @JsonProperty("prev_page")
        private Integer prevPage;
    }
}
