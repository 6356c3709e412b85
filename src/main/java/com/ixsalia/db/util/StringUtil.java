/*
 * Builds time texts for date settings, either from a number of years ahead or from a millisecond
 * string, each time with a new default-locale formatter.
 */
package com.ixsalia.db.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期设置用到的时间文字
 */
public class StringUtil {
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private StringUtil() {
    }

    /**
     * 现在起 years 年后的时间（毫秒），如 100 年后用作"不限"的结束时间
     */
    public static long getFutureTime(int years) {
        Calendar calendar = Calendar.getInstance();
        // Calendar adds calendar years in the default time zone, so 29 February plus one year
        // gives 28 February.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTimeInMillis();
    }

    /**
     * years 年后的时间按 pattern 写出的文字
     */
    public static String formatFuture(String pattern, int years) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(getFutureTime(years)));
    }

    /**
     * 毫秒数的文字按 pattern 写出，例如 "1700000000000" 按 DATE_PATTERN 为 "2023-11-15"
     */
    public static String formatTime(String millis, String pattern) {
        // Throws NumberFormatException for null, blank or non-numeric text. The date shown depends
        // on the device time zone, so the example's result is not the same everywhere.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(Long.parseLong(millis)));
    }
}
