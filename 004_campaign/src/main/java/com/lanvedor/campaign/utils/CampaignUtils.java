package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvedor.campaign.entity.Campaign;

/**
 * Utilidades estáticas para el motor de campañas.
 */
public final class CampaignUtils {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Inicializa las estadísticas de una campaña (total de mensajes).
     */
    public static void initializeStats(Campaign campaign) {
        // Null recipient lists count as zero; both lists are summed, e.g. 3 recipients and 5 bulk
        // recipients give 8.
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
     * Actualiza el objeto JsonNode de analíticas con un nuevo evento o métrica.
     */
    public static void updateAnalytics(Campaign campaign, String key, JsonNode value) {
        // A null or non-object value is replaced by a fresh object, dropping whatever was there
        // before.
        ObjectNode analytics = (campaign.getMessageAnalytics() != null && campaign.getMessageAnalytics().isObject())
                ? (ObjectNode) campaign.getMessageAnalytics()
                : objectMapper.createObjectNode();

        // An existing key is overwritten, not merged.
        analytics.set(key, value);
        campaign.setMessageAnalytics(analytics);
    }

    private CampaignUtils() {
        // Clase de utilidades, no instanciar
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
