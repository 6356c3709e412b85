/*
 * Date helpers. Each formatter is created per call with the default locale. elapsedTime uses
 * Locale.US, so its decimal separator is always a dot.
 */
package com.ixsalia.db.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期计算和格式化
 */
public final class DateUtil {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateUtil() {
    }

    /**
     * 从 start 到 end 的天数，end 在前时为负数
     *
     * @param wholeDays 为 true 时舍去不足一天的部分
     */
    public static double diffDays(long start, long end, boolean wholeDays) {
        double days = (end - start) / (double) DAY_MILLIS;
        // Casting to long truncates toward zero, so 1.5 days gives 1 and -1.5 gives -1, not -2.
        return wholeDays ? (double) (long) days : days;
    }

    /**
     * yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }

    /**
     * 当前时间，yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * 两个时刻之间的时长，例如 "1.250秒"
     */
    public static String elapsedTime(long start, long end) {
        // Start 1000 and end 2250 give "1.250秒"; a negative span gives a leading minus sign.
        return String.format(Locale.US, "%.3f秒", (end - start) / 1000.0);
    }
}
