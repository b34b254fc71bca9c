package com.lanvedor.campaign.client.meta.dto;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO de formulario para la creación de un WhatsApp Flow.
 *
 * <p>
 * Las categorías válidas definidas por la API de Meta son:
 * SIGN_UP, SIGN_IN, APPOINTMENT_BOOKING, LEAD_GENERATION,
 * CONTACT_US, CUSTOMER_SUPPORT, SURVEY, OTHER.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FlowFormDto {

  /** Nombre descriptivo del Flow. */
  @NotBlank(message = "El nombre del flow es obligatorio")
  @Size(max = 255, message = "El nombre del flow no puede exceder los 255 caracteres")
  private String name;

  /**
   * Categorías del Flow según la API de Meta.
   * Valores válidos: SIGN_UP, SIGN_IN, APPOINTMENT_BOOKING, LEAD_GENERATION,
   * CONTACT_US, CUSTOMER_SUPPORT, SURVEY, OTHER.
   */
  @NotEmpty(message = "El flow debe tener al menos una categoría "
      + "(SIGN_UP, SIGN_IN, APPOINTMENT_BOOKING, LEAD_GENERATION, "
      + "CONTACT_US, CUSTOMER_SUPPORT, SURVEY, OTHER)")
  private List<String> categories;

  /** ID del {@code BusinessPhone} al que pertenece el Flow. */
  @NotNull(message = "businessPhoneId es obligatorio")
  private Long businessPhoneId;

  /** JSON de definición del Flow. */
  @NotNull(message = "flowJson es obligatorio")
  private JsonNode flowJson;

  /** Indica si el Flow debe publicarse al crearse. */
  private Boolean publishOnCreate;
}
