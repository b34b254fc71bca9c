package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One recipient of the default cart template.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleCampaignDefaultRequest {
    /**
     * The customer and product names travel as separate fields rather than as a parameter list.
     */
    private String number;
    private String nameCustomer;
    private String nameProduct;
    private String path;
}
