package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.util.common.DoubleUtil.DecimalSymbols;

import java.math.RoundingMode;
import java.text.NumberFormat;

public class NumberFormatUtil {

    public static String formatDouble(double data) {
        return formatFixed(data, RootApplication.dbVersion);
    }

    /**
     * Always prints exactly decimalNum fraction digits with at least one integer digit, rounding
     * half up: 1.25 with 1 gives 1.3, and 0.5 with 0 gives 1.
     */
    public static String formatFixed(double data, int decimalNum) {
        NumberFormat nf = DecimalSymbols.instance.createFormat("0");
        nf.setMaximumFractionDigits(decimalNum);
        nf.setMinimumFractionDigits(decimalNum);
        nf.setMinimumIntegerDigits(1);
        nf.setRoundingMode(RoundingMode.HALF_UP);
        return nf.format(data);
    }

}
