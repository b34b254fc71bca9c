package com.lanvedor.campaign.client.openai.utils;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class OpenAIUtils {

    private OpenAIUtils() {
    }

    /**
     * Strips the Markdown code fence (```json ... ```) a model may wrap its JSON answer in. Null
     * stays null.
     */
    public static String cleanJsonResponse(String content) {
        if (content == null) return null;
        String text = content.trim();
        if (text.startsWith("```")) {
            text = text.substring(3);
            // The tag match ignores case, so "```JSON\n{}\n```" also becomes "{}".
            if (text.regionMatches(true, 0, "json", 0, 4)) {
                text = text.substring(4);
            }
            // A missing closing fence is tolerated.
            if (text.endsWith("```")) {
                text = text.substring(0, text.length() - 3);
            }
        }
        return text.trim();
    }
}
