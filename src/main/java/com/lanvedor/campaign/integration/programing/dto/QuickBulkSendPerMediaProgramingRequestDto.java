package com.lanvedor.campaign.integration.programing.dto;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Future;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * DTO para envío masivo con mensajes personalizados.
 *
 * Permite enviar mensajes de plantillas con variables únicas para cada destinatario,
 * incluyendo archivos multimedia (headerMedia) personalizados por destinatario.
 */
@Data
public class QuickBulkSendPerMediaProgramingRequestDto {

    /**
     * Nombre técnico del template.
     */
    @NotBlank(message = "Template name is required")
    private String templateName;

    /**
     * Nombre del canal (teléfono remitente) que enviará todos los mensajes.
     * Este canal se usará para todos los destinatarios.
     */
    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    /**
     * URL de archivo multimedia general.
     */
    private String headerMediaLink;

    /**
     * Tipo de media general: "image", "video", "document", etc.
     */
    private String headerMediaType;

    /**
     * Fecha y hora programada para ejecutar el envío.
     */
    @Future(message = "scheduledAt debe ser una fecha futura")
    private LocalDateTime scheduledAt;

    /**
     * Tipo de programación (p. ej. RECURRENTE).
     */
    private TipoProgramacion tipoProgramacion;

    /**
     * Fecha de vencimiento de la programación recurrente.
     * Requerido cuando tipoProgramacion == RECURRENTE.
     */
    private LocalDateTime endDate;

    /**
     * Lista de destinatarios con sus datos personalizados.
     * Cada destinatario puede tener variables y multimedia diferentes.
     */
    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;

    /**
     * Valida que endDate esté presente y sea válido si tipoProgramacion == RECURRENTE.
     * También valida que endDate sea posterior a scheduledAt.
     */
    @AssertTrue(
        message = "Para tipo RECURRENTE, endDate es obligatorio, debe ser una fecha futura y debe ser posterior a scheduledAt"
    )
    public boolean isEndDateValid() {
        // Si no es RECURRENTE, no necesita endDate
        if (tipoProgramacion != TipoProgramacion.RECURRENTE) {
            // Non-recurring schedules accept any endDate, including null or past values.
            return true;
        }

        // Si es RECURRENTE:
        // - endDate es obligatorio
        // - debe ser una fecha futura
        // - debe ser posterior a scheduledAt
        if (endDate == null) {
            // Recurring schedules must carry an end date; this is the first rule the combined
            // message describes.
            return false;
        }

        // The current time is read on every validation, so the same payload can pass now and fail
        // later.
        LocalDateTime now = LocalDateTime.now();
        if (!endDate.isAfter(now)) {
            // An endDate equal to now fails as well, because isAfter is strict.
            return false;
        }

        // Validar que endDate sea posterior a scheduledAt
        if (scheduledAt != null && !endDate.isAfter(scheduledAt)) {
            return false;
        }

        return true;
    }

    /**
     * Representa un destinatario individual con datos personalizados.
     */
    @Data
    public static class RecipientData {

        /**
         * Número de teléfono del destinatario.
         */
        @NotBlank(message = "Phone number is required")
        private String phone;

        /**
         * Variables personalizadas para este destinatario.
         */
        private Map<String, String> variables;

        /**
         * URL de archivo multimedia específico para este destinatario.
         */
        private String headerMediaLink;

        /**
         * Tipo de media específico para este destinatario.
         * Ejemplo: "image", "video", "document"
         */
        private String headerMediaType;
    }
}
