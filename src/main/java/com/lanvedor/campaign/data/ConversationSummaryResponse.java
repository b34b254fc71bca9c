/*
 * Holds the per-category summaries together with the grand total cost.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConversationSummaryResponse {
    private List<ConversationSummary> summaries;
    private double totalCost;
}
