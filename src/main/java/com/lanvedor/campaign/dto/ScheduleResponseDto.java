/*
 * Describes a message schedule in responses; through NON_NULL, Jackson leaves out every field
 * still null, such as unset recurrence values.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Builder;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleResponseDto {
    private LocalDateTime ejecutarEn;
    private String tipoProgramacion;
    private String recurrenciaType;
    private Integer recurrenciaIntervalo;
    private LocalDateTime finEn;
}
