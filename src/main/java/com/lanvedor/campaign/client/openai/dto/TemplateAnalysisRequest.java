/*
 * Carries a template's header, body and footer text plus example values for each variable. When
 * Bean Validation runs, it requires a non-blank body and caps the header and footer at 60
 * characters and the body at 1024.
 */
package com.lanvedor.campaign.client.openai.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateAnalysisRequest {

    /**
     * A null header passes, since Size accepts null and checks only length.
     */
    @Size(max = 60, message = "El header no puede superar 60 caracteres")
    private String headerText;

    @NotBlank(message = "El body de la plantilla es obligatorio")
    @Size(max = 1024, message = "El body no puede superar 1024 caracteres")
    private String bodyText;

    @Size(max = 60, message = "El footer no puede superar 60 caracteres")
    private String footerText;

    // Ej: { "1": "{{nombre}}", "2": "campaña primavera" }
    // para que la IA sepa qué parámetro corresponde a qué variable
    private Map<String, String> variableExamples;
}
