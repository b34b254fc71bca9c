package com.lanvedor.campaign.utils;

/**
 * Markdown texts for messages exchanged with the agent service; callers replace the
 * {placeholders}.
 */
public class TemplateTsaMessages {

    /**
     * The braces are literal text; the underscores put the date in italics in Markdown.
     */
    public static final String TEMPLATE_MD_IMAGE = "![imagen]({image_url})\n_{date}_";

    /**
     * Latitude and longitude go into one query value, joined by a comma.
     */
    public static final String TEMPLATE_MD_LOCATION = "[Ubicación](https://www.google.com/maps?q={lat},{lon})";
}
