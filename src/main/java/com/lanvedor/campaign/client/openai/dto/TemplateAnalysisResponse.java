package com.lanvedor.campaign.client.openai.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filled from the model's reply; confidence is a primitive, so an absent value reads as 0.0 rather
 * than null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateAnalysisResponse {

    // Categoría predicha por el modelo
    private String predictedCategory;

    // Explicación clara del por qué de la categoría predicha
    private String reasoning;

    // Qué tan seguro está el modelo
    private double confidence;

    // Campos que le faltan al usuario
    // Ej: ["order_id", "delivery_date", "recipient_name"]
    private List<String> expectedFields;

    // Palabras o frases del texto que disparan clasificación MARKETING
    private List<String> marketingSignals;

    // Riesgo de reclasificación de la plantilla
    private String reclassificationRisk;
}
