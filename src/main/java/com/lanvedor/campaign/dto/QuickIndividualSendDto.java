/*
 * Carries one request to send a single template message to a phone number, with optional template
 * variables, header media and scheduling fields; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.lanvedor.campaign.dto;

import com.lanvedor.campaign.integration.programing.dto.TipoProgramacion;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.Map;

@Data
public class QuickIndividualSendDto {
    @NotBlank(message = "Phone number is required")
    private String phone;

    private String countryCode;

    @NotBlank(message = "Template name is required")
    private String templateName;

    @NotBlank(message = "Canal (sender phone) is required")
    private String canal;

    private Map<String, String> variables;

    private String headerMediaLink;
    private String headerMediaType;
    private String headerMediaFileName;

    // Programming fields
    private LocalDateTime scheduledAt;
    private TipoProgramacion tipoProgramacion;
    private String recurrenceType;
    private Integer recurrenceInterval;
    private LocalDateTime endDate;

    private String idempotencyKey;
}
