/*
 * Date helpers that format a LocalDateTime as day-month-year text and stretch a date or date-time
 * to the first or last instant of its day, giving the two bounds of a whole-day range.
 */
package com.lanvedor.campaign.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {

    public static String getDateStringDDMMYYYY_HHMMSS(LocalDateTime date) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        return date.format(formatter);
    }

    public static LocalDateTime setToStartOfDay(LocalDateTime date) {
        return date.with(LocalTime.MIDNIGHT);
    }

    public static LocalDateTime setToEndOfDay(LocalDateTime date) {
        // LocalTime.MAX is 23:59:59.999999999, so a range ending here still includes every instant
        // of that day.
        return date.with(LocalTime.MAX);
    }


    public static LocalDateTime convertToLocalDateTimeStart(LocalDate localDate) {
        return localDate.atStartOfDay();
    }


    public static LocalDateTime convertToLocalDateTimeEnd(LocalDate localDate) {
        return localDate.atTime(LocalTime.MAX);
    }


}
