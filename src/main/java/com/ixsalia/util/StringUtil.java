package com.ixsalia.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.ixsalia.basic.RootApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

import androidx.annotation.ColorInt;

/**
 * 字符串处理：判空、数字转换、版本号、敏感信息遮盖。
 */
public class StringUtil {
    /** 突出显示的文字颜色（红） */
    private static final int HIGHLIGHT_COLOR = 0xFFE53935;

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

    /** 两个都为 null 或内容相同 */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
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

    // region 各处调用的写法不同，都在这里

    /** 解析不了时为 0 */
    public static double parseDouble(String text) {
        return ParseUtil.parseDouble(text);
    }

    /** 解析不了时为 defaultValue */
    public static double parseDouble(String text, double defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String text) {
        return (int) ParseUtil.parseLong(text);
    }

    /** 条码含 CODE128 编不了的字符（ASCII 可打印字符以外）时为 true */
    public static boolean isInvalidBarcode(String barcode) {
        return !barcode.matches("[\\x20-\\x7E]+");
    }

    /** 编号文字转成 id，不是数字时为 0 */
    public static long parseId(String text) {
        return ParseUtil.parseLong(text);
    }

    /** 四舍五入到应用的金额小数位数 */
    public static double round(double value) {
        return BigDecimal.valueOf(value).setScale(Math.max(RootApplication.dbVersion, 0), RoundingMode.HALF_UP).doubleValue();
    }

    /** 按应用的金额小数位数四舍五入后的文字，保留全部小数位，如 "10.00" */
    public static String formatDouble(double value) {
        return CommonUtil.formatDecimal(value, false, false, RootApplication.dbVersion);
    }

    /** 数字文字，同 ToastUtil#formatNumber */
    public static String formatNumber(double number, boolean trimZeros, boolean grouping) {
        return ToastUtil.formatNumber(number, trimZeros, grouping);
    }

    /** 数字按金额格式，其他值原样 */
    public static String formatValue(Object value) {
        return value instanceof Number ? ToastUtil.format(value) : String.valueOf(value);
    }

    public static double parseDouble(Object value) {
        return value == null ? 0 : parseDouble(String.valueOf(value));
    }

    /** 时间文字：dateOnly 时 yyyy-MM-dd，否则 yyyy-MM-dd HH:mm:ss */
    public static String formatDate(boolean dateOnly, java.util.Date date) {
        return new java.text.SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(date);
    }

    public static void showToast(android.content.Context context, String text) {
        ToastUtil.showToast(context, text);
    }

    public static void showToast(int textId) {
        ToastUtil.show(textId);
    }

    /** 会员卡号显示：超过 threshold 位的截断并加 "..."（同手机号） */
    public static String formatCardNumber(String number, int threshold) {
        return number == null || number.length() <= threshold ? number : number.substring(0, threshold) + "...";
    }

    /** 手机号显示：11 位写成 138-1234-5678，超过 threshold 位的截断并加 "..." */
    public static String formatPhone(String phone, int threshold) {
        return com.ixsalia.util.common.StringUtil.INSTANCE.formatPhone(phone, threshold);
    }

    /** 条码中不能有的字符：引号、反斜杠、空白和控制字符 */
    public static boolean hasIllegalChars(String text) {
        return text != null && text.matches("(?s).*[\\s'\"\\\\\\p{Cntrl}].*");
    }

    public static int countChar(String text, char c) {
        int count = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == c) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String join(String delimiter, String[] parts) {
        return parts == null ? "" : TextUtils.join(delimiter, parts);
    }

    public static String join(String delimiter, Collection<?> parts) {
        return parts == null ? "" : TextUtils.join(delimiter, parts);
    }

    /** 左边补 0 到 length 位，超过时保留右边的 length 位 */
    public static String padLeft(int length, String text) {
        String value = text == null ? "" : text;
        if (value.length() >= length) {
            return value.substring(value.length() - length);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = value.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }

    public static String padLeft(int length, int value) {
        return padLeft(length, String.valueOf(value));
    }

    /**
     * 数字键上的字母：text 中的 sub 部分用 textSizeDp 字号、color 颜色显示，如 "2\nABC" 中的 "ABC"。
     */
    public static SpannableString styleSubText(String text, String sub, int textSizeDp, @ColorInt int color) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(sub);
        if (start >= 0) {
            int end = start + sub.length();
            spannable.setSpan(new AbsoluteSizeSpan(textSizeDp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static SpannableString styledText(String text, String sub, int textSizeDp, @ColorInt int color) {
        return styleSubText(text, sub, textSizeDp, color);
    }

    /** text 中的 part 用红色粗体显示（如删除确认中的“不可恢复”） */
    public static SpannableStringBuilder createSpannable(String text, String part) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = part == null ? -1 : text.indexOf(part);
        if (start >= 0) {
            int end = start + part.length();
            builder.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static SpannableStringBuilder highlightPart(String text, String part) {
        return createSpannable(text, part);
    }

    // endregion
}
