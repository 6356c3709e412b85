/*
 * Turns doubles into display text through formats from DecimalSymbols with half-up rounding,
 * parses text back leniently, and copies lists element by element through Java serialization.
 */
package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.common.DoubleUtil.DecimalSymbols;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class NumberFormatUtil {

    public static String formatDouble(double data) {
        return formatFixed(data, RootApplication.dbVersion);
    }

    public static String formatFixed(double data, int decimalNum) {
        NumberFormat nf = DecimalSymbols.instance.createFormat("0");
        // Minimum and maximum are equal, so trailing zeros stay: 0.125 with 2 decimals gives 0.13,
        // and 2.5 with 0 decimals gives 3.
        nf.setMaximumFractionDigits(decimalNum);
        nf.setMinimumFractionDigits(decimalNum);
        nf.setMinimumIntegerDigits(1);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(data);
    }

    /**
     * 金额按应用的小数位数、数量按最多 3 位小数格式化，数量去掉末尾的 0；grouping 时加千分位
     */
    public static String formatNumber(double data, boolean isAmount, boolean grouping) {
        return formatNumberWithDecimal(data, isAmount, grouping, isAmount ? RootApplication.dbVersion : 3);
    }

    public static String formatNumberWithDecimal(double data, boolean isAmount, boolean grouping, int decimalNum) {
        NumberFormat nf = DecimalSymbols.instance.createFormat(grouping ? "#,##0" : "0");
        nf.setMaximumFractionDigits(decimalNum);
        // Only amounts get a fraction minimum, so a quantity of 2.50 prints as 2.5, while an
        // amount with 2 decimals prints 2.50.
        nf.setMinimumFractionDigits(isAmount ? decimalNum : 0);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(data);
    }

    /**
     * 数量文本；context 为 null 时不带单位
     */
    public static String formatQuantity(Context context, double quantity, boolean isAmount, boolean grouping) {
        // Delegates straight to formatNumber, so the context does not change the output.
        return formatNumber(quantity, isAmount, grouping);
    }

    /**
     * 解析失败时返回 0
     */
    public static double parseDouble(String text) {
        try {
            // Surrounding spaces are trimmed; null input also lands in the catch and gives 0.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * 逐个序列化复制列表中的元素，复制后的列表与原列表互不影响
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> ArrayList<T> deepCopyList(List<T> list) {
        ArrayList<T> copy = new ArrayList<>();
        try {
            // Each element is written to bytes and read back, so every element's object graph must
            // be serializable; any failure, including a null list, surfaces as
            // IllegalStateException.
            for (T item : list) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(item);
                out.close();
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                copy.add((T) in.readObject());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }
}
