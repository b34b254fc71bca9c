/*
 * Request body for a bulk template send in which each recipient can carry its own header media. It
 * needs a template name, a sender channel and a non-empty recipient list. Media is optional at
 * both levels.
 */
package com.lanvedor.campaign.integration.sends.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class QuickBulkSendPerMediaIntegrationRequestDto {

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    /**
     * These are the request-wide media fields, declared the same way as the per-recipient pair
     * below.
     */
    private String headerMediaLink;
    private String headerMediaType;

    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;

    @Data
    public static class RecipientData {
        @NotBlank(message = "Phone number is required")
        private String phone;
        private Map<String, String> variables;
        /**
         * Each recipient's own media link and type. Neither is required, so a recipient may leave
         * them null.
         */
        private String headerMediaLink;
        private String headerMediaType;
    }
}
