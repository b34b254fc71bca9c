/*
 * Deep-copies a template request by writing it to JSON and reading it back. Nested body and button
 * objects come back as new instances rather than shared references, and a Jackson failure is
 * rethrown as an unchecked exception.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvedor.campaign.data.WhatsAppTemplateRequest;

public class TemplateCloneUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static WhatsAppTemplateRequest deepCopyTemplate(WhatsAppTemplateRequest original) {

        try {
            String json = mapper.writeValueAsString(original);
            return mapper.readValue(json, WhatsAppTemplateRequest.class);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Error al copiar la plantilla", e);
        }
    }

}
