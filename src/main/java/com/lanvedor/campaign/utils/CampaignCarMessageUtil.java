/*
 * Constants for the default abandoned-cart request: template name, language, channel code,
 * category, and message text whose two %s slots take customer name and product.
 */
package com.lanvedor.campaign.utils;

public class CampaignCarMessageUtil {
    public static final String TEMPLATE_NAME_CART = "carrito_abandonado";
    public static final String LANGUAGE_ES = "es";
    public static final String CANAL_MARKETING = "4";
    public static final String CATEGORY_MARKETING = "MARKETING";
    public static final String TEMPLATE_TEXT_CART = "🛒¡No dejes tus productos favoritos atrás!\n\nHola %s, notamos que dejaste algunos productos increíbles en tu carrito...\n👉 %s...";
}
