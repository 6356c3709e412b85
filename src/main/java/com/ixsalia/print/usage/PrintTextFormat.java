/*
 * Static helpers that turn numbers into printable text and convert loosely typed values to numbers
 * or text.
 */
package com.ixsalia.print.usage;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * 打印单据上的数字格式。
 */
public final class PrintTextFormat {

    private PrintTextFormat() {
    }

    /**
     * 金额保留两位小数。
     */
    public static String amount(double value) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * 数量去掉多余的 0：1.0 为 "1"，2.500 为 "2.5"。
     */
    public static String quantity(double value) {
        // First rounds half-up to 3 decimals, e.g. 2.5004 becomes 2.500 and then 2.5.
        BigDecimal decimal = BigDecimal.valueOf(value).setScale(3, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 (scale -2); setScale(0) brings it back to plain
        // "100".
        return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
    }

    /**
     * 把 Object 形式的数字（Number 或数字字符串）转成 double，转不了为 0。
     */
    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                // Whitespace is trimmed before parsing; null and unparsable text both give 0.
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return 0;
    }

    public static String toText(Object value) {
        return value == null ? "" : value.toString();
    }
}
