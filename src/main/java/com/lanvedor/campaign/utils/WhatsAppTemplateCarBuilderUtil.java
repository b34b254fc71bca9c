/*
 * Builds a ready-to-send abandoned-cart template request for one customer from the fixed cart
 * constants. It has a body holding the customer name and product, and a single URL button carrying
 * the cart path.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.data.SimpleCampaignDefaultRequest;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;

import java.util.List;

public class WhatsAppTemplateCarBuilderUtil {

    public static WhatsAppTemplateRequest buildCartTemplateDefault(SimpleCampaignDefaultRequest req) {
        WhatsAppTemplateRequest request = new WhatsAppTemplateRequest();

        request.setNumber(req.getNumber());
        request.setTemplateName(CampaignCarMessageUtil.TEMPLATE_NAME_CART);
        request.setLanguage(CampaignCarMessageUtil.LANGUAGE_ES);
        request.setCanal(CampaignCarMessageUtil.CANAL_MARKETING);
        request.setCategoria(CampaignCarMessageUtil.CATEGORY_MARKETING);

        // Construir mensaje
        request.setTemplate(String.format(
                CampaignCarMessageUtil.TEMPLATE_TEXT_CART,
                req.getNameCustomer(), req.getNameProduct()));

        var parameters = List.of(
                new WhatsAppTemplateRequest.BodyParameter("text", "", req.getNameCustomer()),
                new WhatsAppTemplateRequest.BodyParameter("text", "", req.getNameProduct())
        );

        // Body
        WhatsAppTemplateRequest.Body body = new WhatsAppTemplateRequest.Body();
        body.setType("body");
        body.setParameters(parameters);
        request.setBody(body);

        // Button
        WhatsAppTemplateRequest.Button button = new WhatsAppTemplateRequest.Button();
        button.setType("button");
        // The "url" sub_type is what marks this as a URL button, here at index 0, with the path as
        // its only parameter.
        button.setSub_type("url");
        button.setIndex(0);
        button.setParameters(List.of(
                new WhatsAppTemplateRequest.ButtonParameter("text", req.getPath())
        ));
        request.setButtons(List.of(button));

        return request;
    }
}
