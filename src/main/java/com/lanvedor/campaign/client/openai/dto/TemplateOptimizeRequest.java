/*
 * Same fields and limits as the analysis request: header and footer up to 60 characters, a
 * required non-blank body up to 1024, and example values for each variable.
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
public class TemplateOptimizeRequest {

    @Size(max = 60, message = "El header no puede superar 60 caracteres")
    private String headerText;

    @NotBlank(message = "El body de la plantilla es obligatorio")
    @Size(max = 1024, message = "El body no puede superar 1024 caracteres")
    private String bodyText;

    /**
     * A null footer is valid; Size rejects only text longer than 60 characters.
     */
    @Size(max = 60, message = "El footer no puede superar 60 caracteres")
    private String footerText;

    // Ej: { "1": "{{nombre}}", "2": "sábado 10am" }
    // para que la IA sepa el contexto de cada variable
    private Map<String, String> variableExamples;
}
