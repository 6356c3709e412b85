package com.ixsalia.db.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间戳格式化
 */
public final class DateTimeUtil {
    public static final String formatYMDHM = "yyyy-MM-dd HH:mm";

    private DateTimeUtil() {
    }

    /**
     * 按 pattern 格式化毫秒时间戳
     */
    public static String stampToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
