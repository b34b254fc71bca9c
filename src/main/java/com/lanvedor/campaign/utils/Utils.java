/*
 * Small helpers: whitespace cleanup of text, filling the gaps in per-day counts, and turning a
 * date into midnight.
 */
package com.lanvedor.campaign.utils;

import com.lanvedor.campaign.dto.DailyCountDTO;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Utils {

    /**
     * Null gives an empty string; tabs and line breaks become spaces and runs of whitespace shrink
     * to one, e.g. "  a<newline><tab>b " becomes "a b".
     */
    public static String cleanString(String input) {
        if (input == null) {
            return "";
        }
        // Reemplaza \t, \n, \r por espacio y elimina espacios dobles, luego trim.
        return input.replaceAll("[\\t\\n\\r]", " ")
                .replaceAll("\\s{2,}", " ")
                .trim();
    }

    /**
     * Returns one entry per calendar day from inicio to fin, both included, taking each total from
     * resultados or 0 where a day is absent; e.g. three days with a count of 5 only on the middle
     * day give 0, 5, 0.
     */
    public static List<DailyCountDTO> completarDiasFaltantes(
            List<DailyCountDTO> resultados,
            LocalDate inicio,
            LocalDate fin
    ) {
        // Keys must be in LocalDate.toString form (yyyy-MM-dd) to match; a date listed twice makes
        // toMap throw IllegalStateException.
        Map<String, Long> map = resultados.stream()
                .collect(Collectors.toMap(DailyCountDTO::getDate, DailyCountDTO::getTotal));

        List<DailyCountDTO> resultadoCompleto = new ArrayList<>();
        LocalDate actual = inicio;

        // When inicio is after fin the loop never runs and the list is empty.
        while (!actual.isAfter(fin)) {
            String fechaStr = actual.toString();
            long total = map.getOrDefault(fechaStr, 0L);
            resultadoCompleto.add(new DailyCountDTO(fechaStr, total));
            actual = actual.plusDays(1);
        }

        return resultadoCompleto;
    }

    public static LocalDateTime convertDateToLocaDateTime(LocalDate dateObject) {
        return dateObject.atTime(0, 0, 0);
    }

}
