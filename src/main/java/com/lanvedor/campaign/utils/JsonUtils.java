package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * Parses a JSON text; gives null for null, blank or malformed text instead of throwing.
     */
    public static JsonNode readTree(String json) {
        // Null and whitespace-only text never reach Jackson.
        if (json == null || json.isBlank()) return null;
        try {
            return MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            // Malformed JSON is swallowed without logging, so callers cannot tell it from blank
            // input.
            return null;
        }
    }
}
