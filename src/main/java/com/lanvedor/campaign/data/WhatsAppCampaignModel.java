/*
 * Builds the JSON body of a template send: the product and type are fixed by field initializers,
 * while the recipient and template come from the constructor.
 */
package com.lanvedor.campaign.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanvedor.campaign.utils.MessagingProduct;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a Meta /messages template send.
 */
@Data
@NoArgsConstructor
public class WhatsAppCampaignModel {
    /**
     * Serialized as messaging_product; the default holds for both constructors.
     */
    @JsonProperty("messaging_product")
    private String messagingProduct = MessagingProduct.WHATSAPP;
    private String to;
    /**
     * Always "template" unless it is changed through a setter.
     */
    private String type = "template";
    private TemplateWhatsApp template;

    /**
     * Keeps the default product and type and sets only the recipient and the template.
     */
    public WhatsAppCampaignModel(String to, TemplateWhatsApp template) {
        this.to = to;
        this.template = template;
    }
}
