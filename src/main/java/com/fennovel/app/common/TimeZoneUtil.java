/*
 * Formats the device's raw time zone offset as a GMT string and turns such a string back into
 * fractional hours.
 */
package com.fennovel.app.common;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 时区
 */
public class TimeZoneUtil {
    /** 如 "GMT+08:00" */
    public static String getCurrentTimeZone() {
        // The raw offset ignores daylight saving; for example, -12600000 ms gives -210 minutes,
        // which becomes sign '-' and 03:30, so the result is GMT-03:30.
        int minutes = TimeZone.getDefault().getRawOffset() / 60000;
        char sign = minutes < 0 ? '-' : '+';
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /** "GMT+08:00" 换算成小时数 8.0 */
    public static float offsetHours(String timeZone) {
        return TimeZone.getTimeZone(timeZone).getRawOffset() / 3600000f;
    }
}
