/*
 * Carries one request to send a template message to a single phone over a channel, with optional
 * header media and a schedule starting at startDate that may recur until endDate; Bean Validation
 * rejects a blank phone, template or channel, or a null start date.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

@Data
public class ProgrammedIndividualSendDto {

    @NotBlank(message = "El teléfono destino es obligatorio")
    private String phone;

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    private String templateName;

    @NotBlank(message = "El canal es obligatorio")
    private String canal;

    // Variables {{1}}, {{2}}, etc. → {"1": "Juan", "2": "2026-04-15"}
    private Map<String, String> variables;

    // Datos opcionales del encabezado
    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;

    // — Programación —————————————————————————————————————————————————————————
    @NotNull(message = "La fecha de inicio (startDate) es obligatoria")
    private LocalDateTime startDate;

    // Opcional: fecha límite de la recurrencia.
    private LocalDateTime endDate;

    /**
     * Both recurrence fields have no constraints, so either may be null.
     */
    private String recurrenceType;
    private Integer recurrenceInterval;

    /**
     * Also unconstrained; these may be null.
     */
    private Long seriesId;
    private Long parentId;
}
