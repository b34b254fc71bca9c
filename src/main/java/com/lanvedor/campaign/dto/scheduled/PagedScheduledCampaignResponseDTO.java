/*
 * Generic page wrapper whose element type is chosen per use; hasNext and hasPrevious are stored
 * flags, not computed from page and totalPages.
 */
package com.lanvedor.campaign.dto.scheduled;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of scheduled campaigns; page is zero-based.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PagedScheduledCampaignResponseDTO<T> {
    private List<T> content;
    private long totalElements;
    private int totalPages;
    private int page;
    private int size;
    private boolean hasNext;
    private boolean hasPrevious;
}
