/*
 * Holds a page, size and campaign header id for a message search; unset ints stay 0.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignSearchMessageRequest {
    private int page;
    private int size;
    private String campaignHeaderId;
}
