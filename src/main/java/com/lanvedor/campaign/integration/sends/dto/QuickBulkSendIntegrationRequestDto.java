/*
 * Request body for a bulk template send. It needs a template name, a sender channel and at least
 * one recipient, and may carry one header media link and type. Each recipient needs a phone and
 * may carry a map of variables. Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.lanvedor.campaign.integration.sends.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class QuickBulkSendIntegrationRequestDto {

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;

    private String headerMediaLink;
    private String headerMediaType;

    @Data
    public static class RecipientData {
        @NotBlank(message = "Phone number is required")
        private String phone;
        private Map<String, String> variables;
    }
}
