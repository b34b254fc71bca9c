/*
 * Holds a user name and the recipients of a default-template batch, one entry per recipient.
 */
package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignDataDefaultRequest {
    private String userName;
    /**
     * Each entry carries the number, customer and product names, and path for one recipient.
     */
    private List<SimpleCampaignDefaultRequest> listCamping;
}
