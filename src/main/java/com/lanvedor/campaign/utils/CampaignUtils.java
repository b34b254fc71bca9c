/*
 * Static helpers that fill in derived fields on a Campaign in place. One totals its direct and
 * bulk recipients into the message count. The other writes a single named entry into its message
 * analytics JSON object.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.entity.Campaign;

public final class CampaignUtils {

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private CampaignUtils() {
        throw new UnsupportedOperationException("Utility class");
    }

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Inicializa las estadísticas de la campaña basadas en los destinatarios.
     */
    public static void initializeStats(Campaign campaign) {
        int total = 0;
        if (campaign.getRecipients() != null) {
            total += campaign.getRecipients().size();
        }
        if (campaign.getBulkRecipients() != null) {
            total += campaign.getBulkRecipients().size();
        }
        campaign.setTotalMessages(total);
    }

    /**
     * Actualiza un bloque de analítica específico en la campaña.
     */
    public static void updateAnalytics(Campaign campaign, String key, JsonNode value) {
        // An existing analytics object is modified in place. A null or non-object value, such as
        // an array, is replaced by a fresh object, and its old content is lost.
        ObjectNode analytics = campaign.getMessageAnalytics() != null && campaign.getMessageAnalytics().isObject()
                ? (ObjectNode) campaign.getMessageAnalytics()
                : objectMapper.createObjectNode();

        analytics.set(key, value);
        campaign.setMessageAnalytics(analytics);
    }
}
