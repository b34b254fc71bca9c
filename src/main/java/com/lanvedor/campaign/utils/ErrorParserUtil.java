/*
 * Turns a send failure into a readable message. For a WebClient HTTP error it reads error.message
 * from the JSON body and, when present, error.error_data.details, joined with " - ". Any other
 * throwable returns its own message.
 */
package com.lanvedor.campaign.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.web.reactive.function.client.WebClientResponseException;

public class ErrorParserUtil {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static String extractErrorMessage(Throwable e) {
        if (e instanceof WebClientResponseException ex) {
            try {
                JsonNode root = mapper.readTree(ex.getResponseBodyAsString());
                // path never returns null, so a missing field falls back to the default; e.g. a
                // body with only error.message "X" gives just "X".
                String message = root.path("error").path("message").asText("Error desconocido");
                String detail = root.path("error").path("error_data").path("details").asText(null);
                return detail != null ? message + " - " + detail : message;
            } catch (Exception parseEx) {
                // A body that cannot be read as JSON yields this prefixed text instead of
                // throwing.
                return "No se pudo parsear el error: " + parseEx.getMessage();
            }
        }
        return e.getMessage();
    }
}
