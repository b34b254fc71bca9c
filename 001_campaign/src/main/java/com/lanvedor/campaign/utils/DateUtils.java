/*
 * Static helpers that format a LocalDateTime as text and move dates or date-times to the first or
 * last instant of their day; nothing is stored between calls.
 */
package com.lanvedor.campaign.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {
    public static String getDateStringDDMMYYYY_HHMMSS(LocalDateTime date) {
        // The pattern gives a two-digit day and month, a four-digit year and a 24-hour clock, all
        // separated as "dd-MM-yyyy HH:mm:ss"; fractions of a second are dropped.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        return date.format(formatter);
    }

    public static LocalDateTime setToStartOfDay(LocalDateTime date) {
        return date.with(LocalTime.MIDNIGHT);  // 00:00:00
    }

    public static LocalDateTime setToEndOfDay(LocalDateTime date) {
        return date.with(LocalTime.MAX);  // 23:59:59.999999999
    }

    public static LocalDateTime convertToLocalDateTimeStart(LocalDate localDate) {
        return localDate.atStartOfDay();
    }

    public static LocalDateTime convertToLocalDateTimeEnd(LocalDate localDate) {
        // Using LocalTime.MAX keeps the last nanosecond, so a range ending here covers the whole
        // day.
        return localDate.atTime(LocalTime.MAX);
    }

    public static LocalDateTime convertDateToLocaDateTime(LocalDate dateObject) {
        // Gives the same result as convertToLocalDateTimeStart.
        return dateObject.atTime(0, 0, 0);
    }
}
