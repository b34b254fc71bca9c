/*
 * Holds one page of results with the counts callers need to page further: page size, total
 * elements, total pages and whether this page is the last.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Page of the older services; page is zero-based.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagedResponse<T> {
    private List<T> content;
    private int page;
    private int size;
    private long totalElements;
    private int totalPages;
    /**
     * True when no page follows this one.
     */
    private boolean last;
}
