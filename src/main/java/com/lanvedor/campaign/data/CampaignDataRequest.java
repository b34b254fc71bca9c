package com.lanvedor.campaign.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A batch: one template and the recipients with their own body values and button path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CampaignDataRequest {
    private String userName;
    private WhatsAppTemplateRequest template;
    /**
     * The JSON key follows the field name, so renaming listCamping breaks clients that send it.
     */
    private List<CampaignItem> listCamping;

    /**
     * This class is static so Jackson can build items without an outer instance.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CampaignItem {
        private String number;
        private List<String> params;
        private List<String> paramsName;
        private String path;
    }
}
