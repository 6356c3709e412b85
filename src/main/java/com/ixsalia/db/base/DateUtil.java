/*
 * Formats millisecond times as date and time text, and checks whether a text range spans at most a
 * given number of days.
 */
package com.ixsalia.db.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 报表筛选用的日期、时间文本
 */
public final class DateUtil {
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String TIME_PATTERN = "HH:mm:ss";

    private DateUtil() {
    }

    /**
     * 日期文本，如 "2024-01-31"
     */
    public static String getDate(long millis) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale, and the default time zone
        // applies.
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * 时间文本，如 "08:30:00"
     */
    public static String getTime(long millis) {
        return new SimpleDateFormat(TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * 从开始到结束不超过 days 天（按 24 小时计）；文本无法解析时为 false
     */
    public static boolean isWithinDays(String startDate, String startTime, String endDate, String endTime, int days) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN + " " + TIME_PATTERN, Locale.US);
        try {
            long start = format.parse(startDate + " " + startTime).getTime();
            long end = format.parse(endDate + " " + endTime).getTime();
            // The 24L makes the product a long: 30 days is 2,592,000,000 ms, past the int range.
            // An end before the start gives false, and an end exactly that many days after the
            // start gives true.
            return end >= start && end - start <= days * 24L * 3600 * 1000;
        } catch (ParseException e) {
            return false;
        }
    }
}
