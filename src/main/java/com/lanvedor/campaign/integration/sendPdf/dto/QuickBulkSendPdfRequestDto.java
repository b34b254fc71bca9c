package com.lanvedor.campaign.integration.sendPdf.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Bulk send of a template with a DOCUMENT header. A recipient's own document URL and file name
 * take priority over the request-level ones.
 */
@Data
public class QuickBulkSendPdfRequestDto {

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;

    /**
     * Both request-level document fields are optional here, unlike in the single-send request. A
     * recipient with no documentUrl of its own falls back to this one.
     */
    private String documentUrl;
    private String documentFilename;

    @Data
    public static class RecipientData {
        @NotBlank(message = "Phone number is required")
        private String phone;
        private Map<String, String> variables;
        /**
         * When set, this replaces the request-level documentUrl for this recipient only.
         */
        private String documentUrl;
        private String documentFilename;
    }
}
