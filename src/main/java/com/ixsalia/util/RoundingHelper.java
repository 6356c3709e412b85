package com.ixsalia.util;

import com.ixsalia.basic.RootApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额四舍五入到应用的金额小数位数（RootApplication.dbVersion）。
 */
public class RoundingHelper {

    private RoundingHelper() {
    }

    /**
     * 四舍五入后的金额减去原金额，例如两位小数时 12.345 -> 0.005，12.344 -> -0.004。
     */
    public static double roundingDifference(double amount) {
        BigDecimal exact = BigDecimal.valueOf(amount);
        BigDecimal rounded = exact.setScale(Math.max(RootApplication.dbVersion, 0), RoundingMode.HALF_UP);
        return rounded.subtract(exact).doubleValue();
    }
}
