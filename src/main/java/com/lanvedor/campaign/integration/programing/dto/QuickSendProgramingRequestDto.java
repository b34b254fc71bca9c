package com.lanvedor.campaign.integration.programing.dto;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Future;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * Single-recipient counterpart of the bulk request, with the same scheduling rules.
 */
@Data
public class QuickSendProgramingRequestDto {

    @NotBlank(message = "Phone number is required")
    private String phone;

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    private Map<String, String> variables;

    // Campo de metadatos para media en el header
    private String headerMediaLink;
    private String headerMediaType;

    // Campos de programación
    @Future(message = "scheduledAt debe ser una fecha futura")
    private LocalDateTime scheduledAt;

    /**
     * Null is allowed and skips the endDate checks below.
     */
    private TipoProgramacion tipoProgramacion;
    private LocalDateTime endDate;

    /**
     * Runs at validation time, so the outcome depends on the clock then; an endDate equal to
     * scheduledAt fails.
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
        if (!endDate.isAfter(now)) {
            return false;
        }
        // endDate debe ser posterior a scheduledAt (si scheduledAt existe)
        if (scheduledAt != null && !endDate.isAfter(scheduledAt)) {
            return false;
        }
        return true;
    }
}
