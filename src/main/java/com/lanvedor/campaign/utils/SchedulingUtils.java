package com.lanvedor.campaign.utils;

import java.time.LocalDateTime;

/**
 * Utilidades para cálculo de fechas recurrentes y validación de rangos.
 */
public class SchedulingUtils {

    /**
     * Calcula la siguiente fecha de ejecución basada en la recurrencia.
     */
    public static LocalDateTime calculateNextExecution(String recurrenceType, Integer interval,
            LocalDateTime lastExecution) {
        if (recurrenceType == null || "NONE".equalsIgnoreCase(recurrenceType)) {
            return null;
        }

        // A null lastExecution throws for every known type.
        return switch (recurrenceType.toUpperCase()) {
            case "DAILY" -> lastExecution.plusDays(1);
            case "WEEKLY" -> lastExecution.plusWeeks(1);
            case "MONTHLY" -> lastExecution.plusMonths(1);
            case "YEARLY" -> lastExecution.plusYears(1);
            // A missing or non-positive interval falls back to one day.
            case "CUSTOM_DAYS" -> (interval != null && interval > 0) ? lastExecution.plusDays(interval)
                    : lastExecution.plusDays(1);
            // Unknown types yield null, which isWithinRange treats as outside the range.
            default -> null;
        };
    }

    /**
     * Verifica si una fecha sugerida está dentro del rango permitido.
     */
    public static boolean isWithinRange(LocalDateTime nextExecution, LocalDateTime startDate, LocalDateTime endDate) {
        if (nextExecution == null)
            return false;

        // Both bounds are inclusive; a null bound is open.
        if (startDate != null && nextExecution.isBefore(startDate)) {
            return false;
        }

        if (endDate != null && nextExecution.isAfter(endDate)) {
            return false;
        }

        return true;
    }
}
