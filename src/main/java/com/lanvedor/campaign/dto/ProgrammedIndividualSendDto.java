package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

/**
 * DTO para el envío programado de un mensaje individual.
 *
 * <p>Exige una fecha de inicio de ejecución ({@code startDate}) y admite datos
 * de recurrencia opcionales ({@code recurrenceType}, {@code recurrenceInterval},
 * {@code endDate}).</p>
 */
@Data
public class ProgrammedIndividualSendDto {

    /**
     * Bean Validation rejects null, empty and whitespace-only values here, but only when the
     * object is actually validated; a bare instance can still carry null.
     */
    @NotBlank(message = "El teléfono destino es obligatorio")
    private String phone;

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    private String templateName;

    /**
     * The channel is required as non-blank even though it is a free-form string with no format
     * check.
     */
    @NotBlank(message = "El canal es obligatorio")
    private String canal;

    /**
     * These fields are optional with no constraint, so consumers must handle null for each,
     * including a null or empty variables map.
     */
    private Map<String, String> variables;
    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;

    /** Fecha/hora en que debe ejecutarse el envío. */
    @NotNull(message = "La fecha de inicio (startDate) es obligatoria")
    private LocalDateTime startDate;

    /** Fecha de cierre opcional (para series). */
    private LocalDateTime endDate;

    /** Tipo de recurrencia. */
    private String recurrenceType;

    /** Intervalo de recurrencia. */
    private Integer recurrenceInterval;

    /** Identificador de la serie, nullable. */
    private Long seriesId;

    /** Identificador del envío padre. */
    private Long parentId;

    /** Contexto extendido. */
    private JsonNode contexto;

    // ── Protección contra duplicidad (idempotencia) ──────────────────────────

    /** Clave de idempotencia establecida por el llamador. */
    private String idempotencyKey;
}
