package com.lanvedor.campaign.dto;

import com.lanvedor.campaign.integration.programing.dto.TipoProgramacion;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * DTO for Quick Bulk Send to a selected list of recipients
 */
@Data
public class QuickBulkSendDto {

    /**
     * Request body for sending one template to many recipients at once, optionally scheduled or
     * recurring.
     */
    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    /**
     * NotEmpty rejects a null or empty list, but without Valid on the field each RecipientData is
     * not validated.
     */
    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;
    
    /** Optional media header */
    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;
    
    /** For scheduling */
    private LocalDateTime scheduledAt;

    // Programación
    private TipoProgramacion tipoProgramacion;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime endDate;
    
    /**
     * Per-recipient data; its header media fields sit alongside the request-level ones, so both
     * may be set.
     */
    @Data
    public static class RecipientData {
        @NotBlank(message = "Phone number is required")
        private String phone;
        
        /** Variables for each recipient {{1}}, {{2}}, etc. */
        private Map<String, String> variables;

        /** Individual media header for this recipient */
        private String headerMediaLink;
        private String headerMediaType;
        private String headerMediaFileName;
    }
}
