/*
 * Date helpers for reports: formatting millisecond stamps, picking the date pattern for the
 * formatter in use, and checking whether a business day's closing time falls on its opening day.
 * Each call builds its own formatter, so no formatter is shared between threads.
 */
package com.ixsalia.db.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳格式化，以及报表里的日期时间
 */
public final class DateTimeUtil {
    public static final String formatYMDHM = "yyyy-MM-dd HH:mm";
    /** android.text.format.Time#format 用的日期格式 */
    private static final String TIME_DATE_PATTERN = "%Y-%m-%d";
    /** SimpleDateFormat / DateFormat 用的日期格式 */
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private DateTimeUtil() {
    }

    /**
     * 按 pattern 格式化毫秒时间戳
     */
    public static String stampToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 日期部分的格式：给 Time 用时是 "%Y-%m-%d"，其余是 "yyyy-MM-dd"。
     */
    public static String getDateFormat(Class<?> formatterClass) {
        // Time.format uses strftime-style codes, so Time.class gets "%Y-%m-%d". Any other class,
        // including null, gets "yyyy-MM-dd".
        return Time.class.equals(formatterClass) ? TIME_DATE_PATTERN : DATE_PATTERN;
    }

    /**
     * 报表时间：毫秒时间戳文字按本机 12/24 小时制显示到秒，例如 "2024-01-01 13:05:09"。
     * 不是正整数时原样返回。
     */
    public static String formatReportTime(String millis, Context context) {
        long time;
        try {
            // Null is turned into an empty string, so parsing fails and the method returns null
            // instead of throwing.
            time = Long.parseLong(millis == null ? "" : millis.trim());
        } catch (NumberFormatException e) {
            return millis;
        }
        // Zero and negative stamps are returned unchanged; for example, "0" stays "0".
        if (time <= 0) {
            return millis;
        }
        // On a 12-hour device, 13:05:09 shows as 01:05:09 followed by the locale's PM marker.
        String pattern = DATE_PATTERN + (DateFormat.is24HourFormat(context) ? " HH:mm:ss" : " hh:mm:ss a");
        return DateFormat.format(pattern, new Date(time)).toString();
    }

    /**
     * 营业日的结束时刻是否与开始在同一天：结束晚于开始时为 true；
     * 结束早于或等于开始（如 08:00 到次日 02:00）时为 false。
     */
    public static boolean isSameDay(int startHour, int startMinute, int endHour, int endMinute) {
        // Compares minutes since midnight. 08:00 to 22:00 gives 1320 > 480, which is true. 08:00
        // to 02:00 gives 120 > 480, which is false. Equal times also give false.
        return endHour * 60 + endMinute > startHour * 60 + startMinute;
    }
}
