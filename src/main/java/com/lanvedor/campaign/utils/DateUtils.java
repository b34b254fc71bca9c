package com.lanvedor.campaign.utils;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtils {
    public static final ZoneId ZONE_ECUADOR = ZoneId.of("America/Guayaquil");
    public static final ZoneId ZONE_UTC = ZoneId.of("UTC");
    private static final DateTimeFormatter DDMMYYYY_HHMMSS = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    // Format for local display (assuming LocalDateTime is already in Ecuador time)
    public static String formatDisplay(LocalDateTime date) {
        if (date == null)
            return "";
        return date.format(DDMMYYYY_HHMMSS);
    }

    // Same format as formatDisplay (dd-MM-yyyy HH:mm:ss), under the older name
    public static String getDateStringDDMMYYYY_HHMMSS(LocalDateTime date) {
        return formatDisplay(date);
    }

    // Use this if you have a UTC time and want to display it in Ecuador
    public static String formatToEcuadorTime(LocalDateTime utcDateTime) {
        if (utcDateTime == null)
            return "";
        // The input is read as UTC and shifted to the Ecuador zone, e.g. 15:00 UTC becomes 10:00
        // in Guayaquil.
        ZonedDateTime zdt = utcDateTime.atZone(ZONE_UTC).withZoneSameInstant(ZONE_ECUADOR);
        return zdt.format(DDMMYYYY_HHMMSS);
    }

    public static LocalDateTime setToStartOfDay(LocalDateTime date) {
        return date.with(LocalTime.MIDNIGHT);
    }

    public static LocalDateTime setToEndOfDay(LocalDateTime date) {
        // LocalTime.MAX is 23:59:59.999999999, so an inclusive range covers the whole day.
        return date.with(LocalTime.MAX);
    }

    public static LocalDateTime nowEcuador() {
        // Wall-clock time in Ecuador, independent of the JVM default zone.
        return ZonedDateTime.now(ZONE_ECUADOR).toLocalDateTime();
    }
}
