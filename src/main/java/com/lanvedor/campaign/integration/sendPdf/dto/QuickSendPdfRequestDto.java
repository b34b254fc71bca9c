package com.lanvedor.campaign.integration.sendPdf.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.Map;

import lombok.Data;

/**
 * Single send of a template with a DOCUMENT header; the document goes in as the header media.
 */
@Data
public class QuickSendPdfRequestDto {

    @NotBlank(message = "Phone number is required")
    private String phone;

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    /**
     * May be null. Keys and values are not checked.
     */
    private Map<String, String> variables;

    /**
     * The document URL is required here, while documentFilename stays optional.
     */
    @NotBlank(message = "Document URL is required")
    private String documentUrl;

    private String documentFilename;
}
