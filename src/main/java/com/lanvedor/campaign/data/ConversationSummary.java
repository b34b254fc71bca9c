/*
 * Holds one category's conversation total and its cost as a double.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConversationSummary {
    private String category;
    private int totalConversations;
    private double totalCost;
}
