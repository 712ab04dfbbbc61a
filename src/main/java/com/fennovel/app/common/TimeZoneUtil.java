package com.fennovel.app.common;

import java.util.TimeZone;

/**
 * 时区
 */
public class TimeZoneUtil {
    /** 如 "GMT+08:00" */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    /** "GMT+08:00" 换算成小时数 8.0 */
    public static float cmp(String timeZone) {
        return TimeZone.getTimeZone(timeZone).getRawOffset() / 3600000f;
    }
}
