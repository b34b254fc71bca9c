/*
 * Builds a ready-to-send abandoned-cart template request for one customer from the
 * CampaignCarMessageUtil constants. The customer name and product name are used twice: formatted
 * into the preview text stored on the request, and as the two body parameters in that same order.
 * Both uses must stay in step with the template's two placeholders. A single URL button carries
 * the request's path as its one text parameter.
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
        String template = String.format(
                CampaignCarMessageUtil.TEMPLATE_TEXT_CART,
                req.getNameCustomer(),
                req.getNameProduct()
        );
        request.setTemplate(template);

        // Body
        List<WhatsAppTemplateRequest.BodyParameter> bodyParams = List.of(
                new WhatsAppTemplateRequest.BodyParameter("text", "", req.getNameCustomer()),
                new WhatsAppTemplateRequest.BodyParameter("text", "", req.getNameProduct())
        );
        // Body parameters are given empty names, unlike TemplateBatchBuilder, which passes names
        // through when it has them.
        WhatsAppTemplateRequest.Body body = new WhatsAppTemplateRequest.Body();
        body.setType("body");
        body.setParameters(bodyParams);
        request.setBody(body);

        // Buttons
        WhatsAppTemplateRequest.Button button = new WhatsAppTemplateRequest.Button();
        button.setType("button");
        button.setSub_type("url");
        // Index 0 targets the template's first button.
        button.setIndex(0);
        button.setParameters(List.of(
                new WhatsAppTemplateRequest.ButtonParameter("text", req.getPath())
        ));
        request.setButtons(List.of(button));

        return request;
    }


}
