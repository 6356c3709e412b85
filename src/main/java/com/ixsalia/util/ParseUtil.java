package com.ixsalia.util;

/**
 * 把文字转成数字，转换不了时为 0。
 */
public class ParseUtil {

    /** 调用方也写作 ParseUtil.instance.parseDouble(...) */
    public static final ParseUtil instance = new ParseUtil();

    private ParseUtil() {
    }

    /** 可以带千分位逗号，如 "1,234.5" */
    public static double parseDouble(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 记录 id 的文字，同 parseLong */
    public static long parseId(String text) {
        return parseLong(text);
    }

    /** 带小数的文字取整数部分，如 "12.0" 为 12 */
    public static long parseLong(String text) {
        if (text == null) {
            return 0;
        }
        String trimmed = text.replace(",", "").trim();
        try {
            return Long.parseLong(trimmed);
        } catch (NumberFormatException e) {
            return (long) parseDouble(trimmed);
        }
    }

    /** 带小数的文字取整数部分，解析不了时为 0 */
    public static int parseInt(String text) {
        return (int) parseLong(text);
    }
}
