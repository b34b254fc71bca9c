/*
 * Carries the single campaign header id that an export request targets.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignExportForm {
    private String campaignHeaderId;
}
