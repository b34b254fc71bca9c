package com.lanvedor.campaign.client.meta.utils;

import lombok.Builder;
import lombok.Getter;

/**
 * Utilidades centralizadas para el manejo de errores específicos de la API de
 * WhatsApp Business (Meta).
 * Concentra las reglas para clasificar los errores de envío.
 */
public class MetaErrorUtils {

    private MetaErrorUtils() {
        // Clase utilitaria, constructor privado para evitar instanciación
    }

    /**
     * Resultado de la evaluación de un error o estado de mensaje.
     */
    @Getter
    @Builder
    public static class ErrorAnalysis {
        private final String recommendation;
        private final boolean isSafe;
    }

    /**
     * Analiza el estado y código/descripción de error para devolver una
     * recomendación para los reportes.
     *
     * @param status           Estado del mensaje de log (ej. "FAILED")
     * @param errorCode        Código de error de la API de Meta
     * @param errorDescription Descripción detallada del error proporcionada por la
     *                         API
     * @return ErrorAnalysis con la recomendación y la bandera de seguridad
     */
    public static ErrorAnalysis analyze(String status, String errorCode, String errorDescription) {
        // Only the exact, case-sensitive status "FAILED" is analysed; null, "failed" or any other
        // status is reported as "VÁLIDO" and safe.
        if (status == null || !status.equals("FAILED")) {
            return ErrorAnalysis.builder().recommendation("VÁLIDO").isSafe(true).build();
        }

        // Uppercasing lets the keyword checks below match any casing of the description; a null
        // description becomes empty so contains() can be called without a null check.
        String upperDesc = errorDescription != null ? errorDescription.toUpperCase() : "";
        String safeCode = errorCode != null ? errorCode : "";

        // 1. SPAM (Código 131030 o menciones explícitas en la descripción a
        // ecosistema)
        if (safeCode.equals("131030") || upperDesc.contains("SPAM") || upperDesc.contains("ECOSYSTEM")) {
            return ErrorAnalysis.builder().recommendation("SPAM").isSafe(false).build();
        }
        // 2. INVÁLIDO (Código 131026 para números telefónicos incorrectos o inexistentes
        // en WhatsApp)
        else if (safeCode.equals("131026") || upperDesc.contains("RECIPIENT NOT ON WHATSAPP")
                || upperDesc.contains("NÚMERO NO EXISTE")) {
            return ErrorAnalysis.builder().recommendation("INVÁLIDO").isSafe(false).build();
        }
        // 3. PRUEBA (Código 131047 o números de teléfono de test)
        else if (safeCode.equals("131047") || upperDesc.contains("TEST NUMBER")) {
            return ErrorAnalysis.builder().recommendation("PRUEBA").isSafe(false).build();
        }
        // 4. BLOQUEADO (Menciones a que el destinatario bloqueó al negocio)
        else if (upperDesc.contains("BLOCKED")) {
            return ErrorAnalysis.builder().recommendation("BLOQUEADO").isSafe(false).build();
        }

        // 5. ERROR PREVIO (cualquier otro error)
        return ErrorAnalysis.builder().recommendation("ERROR PREVIO").isSafe(true).build();
    }
}
