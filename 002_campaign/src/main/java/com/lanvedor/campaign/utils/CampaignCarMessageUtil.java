/*
 * Constants for the abandoned-cart WhatsApp message: a text with two %s slots, filled with the
 * customer name and then the product, plus template name, language, channel code and category.
 */
package com.lanvedor.campaign.utils;

public class CampaignCarMessageUtil {
    public static final String TEMPLATE_TEXT_CART = "🛒¡No dejes tus productos favoritos atrás!\n\nHola %s, notamos que dejaste algunos productos increíbles en tu carrito...\n👉 %s...";
    public static final String TEMPLATE_NAME_CART = "carrito_abandonado_v2";
    public static final String LANGUAGE_ES = "es";
    public static final String CANAL_MARKETING = "4";
    public static final String CATEGORY_MARKETING = "MARKETING";

}
