/*
 * Carries a scheduled bulk-send request. Jakarta Bean Validation requires a template name, a
 * channel, a non-empty recipient list and a start date. Lombok @Data generates the accessors,
 * equals, hashCode and toString.
 */
package com.lanvedor.campaign.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

@Data
public class ProgrammedBulkSendDto {

    @NotBlank(message = "El nombre de la plantilla es obligatorio")
    private String templateName;

    @NotBlank(message = "El canal es obligatorio")
    private String canal;

    @NotEmpty(message = "La lista de destinatarios no puede estar vacía")
    private List<QuickBulkSendDto.RecipientData> recipients;

    /**
     * The header media, end date, recurrence and link fields have no constraints, so each of them
     * may be null.
     */
    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;

    @NotNull(message = "La fecha de inicio (startDate) es obligatoria")
    private LocalDateTime startDate;

    private LocalDateTime endDate;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private Long seriesId;
    private Long parentId;
}
