package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvedor.campaign.integration.programing.dto.TipoProgramacion;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * DTO para envíos masivos rápidos.
 *
 * Acepta múltiples recipients, cada uno con sus propias variables y datos de cabecera.
 */
@Data
public class QuickBulkSendDto {

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    /**
     * The list must be non-null with at least one element; individual elements and their own
     * constraints are not checked by this annotation.
     */
    @NotEmpty(message = "Recipients list cannot be empty")
    private List<RecipientData> recipients;

    /**
     * These are the batch-level header media fields; each recipient has fields with the same
     * names, so consumers choose which set applies.
     */
    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;

    /** Fecha/hora de inicio. */
    private LocalDateTime scheduledAt;

    /** Tipo de programación del envío. */
    private TipoProgramacion tipoProgramacion;

    /** Tipo de recurrencia. */
    private String recurrenceType;

    /** Intervalo de recurrencia. */
    private Integer recurrenceInterval;

    /** Fecha de finalización opcional para series. */
    private LocalDateTime endDate;

    // ── Idempotencia ────────────────────────────────────────────────────────

    private String idempotencyKey;

    // ── DTO anidado ────────────────────────────────────────────────────────

    @Data
    public static class RecipientData {
        /**
         * This constraint is declared on the nested type, but the list above carries no cascading
         * annotation that would trigger it.
         */
        @NotBlank(message = "Phone number is required")
        private String phone;

        private String countryCode;

        /**
         * Each recipient has its own variables map; it may be null or empty because nothing
         * constrains it.
         */
        private Map<String, String> variables;

        private String headerMediaLink;
        private String headerMediaType;
        private String headerMediaFileName;

        private JsonNode contexto;
    }
}
