package com.lanvedor.campaign.data.AutomationCampaign.ACUpdate;

import com.lanvedor.campaign.data.CampaignDataRequest;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Update form of a campaign's data; of the template only canal can change.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ACUpdateCampaignDataRequest {
    private String userName;
    /**
     * Takes the update template form rather than WhatsAppTemplateRequest, while recipients reuse
     * the CampaignDataRequest item type.
     */
    private ACUpdateWhatsAppTemplateRequest template;
    private List<CampaignDataRequest.CampaignItem> listCamping;
}
