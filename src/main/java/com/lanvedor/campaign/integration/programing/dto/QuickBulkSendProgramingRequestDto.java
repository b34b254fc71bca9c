package com.lanvedor.campaign.integration.programing.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Future;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Request to send one template to many recipients, optionally scheduled; Bean Validation checks
 * it, including the endDate rule below.
 */
@Data
public class QuickBulkSendProgramingRequestDto {

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    @NotEmpty(message = "Recipients list cannot be empty")
    private List<@Valid RecipientData> recipients;

    // Campo de metadatos para media en el header
    private String headerMediaLink;
    private String headerMediaType;

    // Campos de programación
    @Future(message = "scheduledAt debe ser una fecha futura")
    private LocalDateTime scheduledAt;

    private TipoProgramacion tipoProgramacion;
    private LocalDateTime endDate;

    /**
     * Validators read this getter as a property; a null tipoProgramacion is treated like SIMPLE
     * and passes.
     */
    @AssertTrue(message = "Para tipo RECURRENTE, endDate es obligatorio, debe ser una fecha futura y debe ser posterior a scheduledAt")
    public boolean isEndDateValid() {
        // Si no es recurrente, no validar endDate
        if (tipoProgramacion != TipoProgramacion.RECURRENTE) {
            return true;
        }
        // Si es recurrente, endDate debe existir
        if (endDate == null) {
            return false;
        }
        // endDate debe ser una fecha futura
        LocalDateTime now = LocalDateTime.now();
        // Strict comparison: an endDate equal to the current instant is rejected.
        if (!endDate.isAfter(now)) {
            return false;
        }
        // endDate debe ser posterior a scheduledAt (si scheduledAt existe)
        if (scheduledAt != null && !endDate.isAfter(scheduledAt)) {
            return false;
        }
        return true;
    }

    @Data
    public static class RecipientData {
        @NotBlank(message = "Phone number is required")
        private String phone;
        /**
         * Variables may be null; no keys or values are checked here.
         */
        private Map<String, String> variables;
    }
}
