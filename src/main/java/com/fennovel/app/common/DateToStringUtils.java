/*
 * Thin static wrappers that convert date strings, Date objects and millisecond values through
 * Functions' parse and format helpers.
 */
package com.fennovel.app.common;

import java.util.Date;

/**
 * 日期字符串转换，按 Functions 的格式方法实现
 */
public class DateToStringUtils {

    /** "yyyy-MM-dd HH:mm:ss" 转为 "yyyy-MM-dd"，格式不对时原样返回 */
    public static String dateStr2StrYMD(String dateStr) {
        Date date = Functions.DateStr2Date(dateStr, Functions.DATE_FORMAT_2);
        // A null from the parser is treated as a format mismatch, so the input is handed back
        // unchanged rather than failing.
        return date == null ? dateStr : Functions.Date2Str(date, "yyyy-MM-dd");
    }

    /** "yyyy-MM-dd HH:mm:ss" 转为毫秒，格式不对时为 0 */
    public static long dateStr2Long(String dateStr) {
        Date date = Functions.DateStr2Date(dateStr, Functions.DATE_FORMAT_2);
        return date == null ? 0 : date.getTime();
    }

    public static String date2Str(Date date, String format) {
        return Functions.Date2Str(date, format);
    }

    public static String longToDateFormat(long time, String format) {
        return Functions.formatLongToStr(time, format);
    }
}
