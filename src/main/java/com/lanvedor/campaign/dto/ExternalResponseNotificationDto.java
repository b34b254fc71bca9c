/*
 * Carries a reply notification: the customer phone and the reply text are required when validated,
 * while messageId and the JSON payload may be null.
 */
package com.lanvedor.campaign.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO que representa una respuesta externa.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExternalResponseNotificationDto {

    @NotBlank(message = "El teléfono del cliente es obligatorio")
    private String phone;

    private String messageId;

    @NotBlank(message = "El mensaje de respuesta es obligatorio")
    private String responseMessage;

    /**
     * Keeps the payload as a parsed JSON tree with no constraint, so null is allowed.
     */
    private JsonNode rawPayload;
}
