package com.ixsalia.util;

import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.ColorInt;

/**
 * 字符串处理：判空、数字转换、版本号、敏感信息遮盖。
 */
public class StringUtil {

    private StringUtil() {
    }

    // region 判空

    /** null 或空串 */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /** null、空串或只有空白 */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** null、空白或文字 "null"（数据库和接口里常见） */
    public static boolean isNull(String text) {
        return isNullOrEmpty(text) || "null".equalsIgnoreCase(text.trim());
    }

    // endregion

    // region 数字

    /** 解析不了时为 0 */
    public static double toDouble(String text) {
        return ParseUtil.parseDouble(text);
    }

    /** 解析不了时为 0 */
    public static double parseDoubleOrZero(String text) {
        return ParseUtil.parseDouble(text);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static long toLong(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static long parseLong(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 解析不了时为 0；带小数的取整数部分 */
    public static int parseInt(String text) {
        return (int) ParseUtil.parseLong(text);
    }

    /** "true"（不分大小写）或 "1" 为 true */
    public static boolean parseBoolean(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return "true".equalsIgnoreCase(trimmed) || "1".equals(trimmed);
    }

    // endregion

    /**
     * 统一成带点的版本号：纯数字的版本码每位之间加点（"189" -> "1.8.9"），
     * 接口以小数给出的整数去掉 ".0"（"189.0" -> "1.8.9"），已经带点的原样返回。
     */
    public static String formatVersion(String version) {
        if (isNull(version)) {
            return "";
        }
        String value = version.trim();
        if (value.matches("\\d+\\.0+")) {
            value = value.substring(0, value.indexOf('.'));
        }
        if (!value.matches("\\d+")) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (i > 0) {
                builder.append('.');
            }
            builder.append(value.charAt(i));
        }
        return builder.toString();
    }

    /**
     * 把 text 中第一次出现的 highlight 用指定颜色和字号（dp）显示。
     */
    public static SpannableString getHighlightText(String text, String highlight, int textSizeDp, @ColorInt int color) {
        return com.ixsalia.util.common.StringUtil.highlightText(text, highlight, textSizeDp, color);
    }

    /**
     * 遮盖卡号、手机号的中间部分：8 位及以上保留前 3 后 4 位（138****5678），
     * 3 到 7 位保留首尾各 1 位，更短的全部遮盖。
     */
    public static String maskSensitive(String value, String mask) {
        if (value == null) {
            return "";
        }
        int length = value.length();
        if (length >= 8) {
            return value.substring(0, 3) + mask + value.substring(length - 4);
        }
        if (length >= 3) {
            return value.charAt(0) + mask + value.charAt(length - 1);
        }
        return length == 0 ? "" : mask;
    }

    /**
     * 遮盖姓名：两个字时遮盖第二个字（张*），更长时保留首尾、中间每个字换成 mask（欧**娜）。
     */
    public static String maskName(String name, String mask) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        int length = name.length();
        if (length == 1) {
            return name;
        }
        if (length == 2) {
            return name.charAt(0) + mask;
        }
        StringBuilder builder = new StringBuilder().append(name.charAt(0));
        for (int i = 1; i < length - 1; i++) {
            builder.append(mask);
        }
        return builder.append(name.charAt(length - 1)).toString();
    }
}
