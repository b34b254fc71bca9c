/*
 * Holds a request to schedule a bulk template send on a channel to a list of recipients, with
 * optional header media and recurrence settings.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * DTO para la programación (scheduling) de envíos masivos.
 */
@Data
public class ProgrammedBulkSendDto {

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    private String templateName;

    @NotBlank(message = "El canal es obligatorio")
    private String canal;

    /**
     * Recipients use the nested type from QuickBulkSendDto, so scheduled and quick sends share one
     * recipient shape.
     */
    @NotEmpty(message = "La lista de destinatarios no puede estar vacía")
    private List<QuickBulkSendDto.RecipientData> recipients;

    private String headerMediaLink;

    private String headerMediaType;

    private String headerMediaFileName;

    /**
     * Among the schedule fields only startDate is required; the end date, recurrence and series
     * links may stay null. These checks run only when the object is validated.
     */
    @NotNull(message = "La fecha de inicio (startDate) es obligatoria")
    private LocalDateTime startDate;

    private LocalDateTime endDate;

    private String recurrenceType;

    private Integer recurrenceInterval;

    private Long seriesId;

    private Long parentId;

    private String idempotencyKey;

}
