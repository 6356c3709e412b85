package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.log.AppLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 金额计算与格式化、单号生成等公用方法。
 */
public class CommonUtil {
    /** 小于这个值的差额按 0 处理 */
    private static final double ZERO_EPSILON = 0.000001;

    private CommonUtil() {
    }

    /**
     * 生成单号：销售单 "XS"、退货单 "XSTH"，加上店铺 id 和精确到毫秒的时间，
     * 例如 XS-1001-20240101120000123。
     */
    public static String createOrderNo(boolean isSaleOrder, Date date) {
        String prefix = isSaleOrder ? "XS" : "XSTH";
        String shopId = RootApplication.getDbHelper().getShopId();
        return prefix + "-" + shopId + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(date);
    }

    public static void log(String msg) {
        AppLogger.log(msg);
    }

    /** 精确乘法 */
    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 除法，保留 10 位小数。除数为 0 时返回 0。
     */
    public static double divide(double a, double b) {
        if (isZero(b)) {
            return 0;
        }
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).doubleValue();
    }

    public static boolean isZero(double value) {
        return Math.abs(value) < ZERO_EPSILON;
    }

    /**
     * 四舍五入到 digits 位小数并格式化，小数点固定为 '.'。
     *
     * @param trimZeros 去掉小数末尾的 0（12.50 -> 12.5，12.00 -> 12）
     * @param grouping  整数部分每三位加逗号（1,234.5）
     */
    public static String formatDecimal(double value, boolean trimZeros, boolean grouping, int digits) {
        int scale = Math.max(digits, 0);
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
        if (rounded.signum() == 0) {
            // 避免 -0
            rounded = BigDecimal.ZERO.setScale(scale);
        }
        DecimalFormat format = new DecimalFormat(grouping ? "#,##0" : "0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(scale);
        format.setMinimumFractionDigits(trimZeros ? 0 : scale);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(rounded);
    }

    /**
     * 复制列表（元素本身不复制），修改副本不影响原列表。
     */
    public static <T> ArrayList<T> copyList(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }
}
