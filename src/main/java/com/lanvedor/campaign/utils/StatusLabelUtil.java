/*
 * Maps message statuses to Spanish display labels, picks a default note when an error text is
 * empty, and renders timestamps in Ecuador time. The label map is filled once in the static block
 * and wrapped as unmodifiable, so later calls only read it.
 */
package com.lanvedor.campaign.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StatusLabelUtil {

    private static final Map<String, String> STATUS_LABELS;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("accepted", "Aceptado");
        map.put("sent", "Enviado");
        map.put("delivered", "Entregado");
        map.put("read", "Leído");
        map.put("failed", "Fallido");
        map.put("error", "Error");
        map.put("deleted", "Eliminado");
        STATUS_LABELS = Collections.unmodifiableMap(map);
    }

    public static String getStatusLabel(String status) {
        if (status == null) return "Desconocido";
        // Keys are lowercase, so the lookup ignores case: "DELIVERED" gives "Entregado", while
        // null or an unlisted value such as "pending" gives "Desconocido".
        return STATUS_LABELS.getOrDefault(status.toLowerCase(), "Desconocido");
    }

    public static String resolveMessageError(String error) {
        // Null, empty or whitespace-only errors become the accepted note; any other text is
        // returned unchanged and untrimmed.
        return (error != null && !error.trim().isEmpty()) ? error : "Campaña aceptada";
    }

    public static String formatLocalDateTimeEcuador(LocalDateTime localDateTime) {
        ZoneId zoneEcuador = ZoneId.of("America/Guayaquil");
        // The input is taken as server-default-zone time and then shifted to the same instant in
        // Guayaquil; on a server already in that zone the clock value stays the same.
        ZonedDateTime zonedDateTime = localDateTime
                .atZone(ZoneId.systemDefault())
                .withZoneSameInstant(zoneEcuador);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        return zonedDateTime.format(formatter);
    }
}
