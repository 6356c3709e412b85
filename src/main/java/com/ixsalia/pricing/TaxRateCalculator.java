/*
 * Sums tax percentages into a two-slot array read through INDEX_INCLUDED and INDEX_ADDED, which
 * AmountCalculator turns into a divisor and a multiplier.
 */
package com.ixsalia.pricing;

import com.ixsalia.db.entity.TaxEntity;

import java.util.List;

/**
 * 商品税率的合计
 */
public final class TaxRateCalculator {
    /** 结果数组中价内税税率合计的位置 */
    public static final int INDEX_INCLUDED = 0;
    /** 结果数组中价外税税率合计的位置 */
    public static final int INDEX_ADDED = 1;

    private TaxRateCalculator() {
    }

    /**
     * 分别合计价内税（nType 1，售价已含）和价外税（nType 0，另加）的税率（百分比）。
     * 例如 6% 价内税和 4%、5% 两种价外税得到 {6, 9}；没有税时为 {0, 0}。
     */
    public static double[] calculateRatesOfTax(List<TaxEntity> taxList) {
        double[] rates = new double[2];
        // A null list, and below any null entry, adds nothing, so both slots stay 0.
        if (taxList == null) {
            return rates;
        }
        for (TaxEntity tax : taxList) {
            if (tax == null) {
                continue;
            }
            if (tax.getnType() == TaxEntity.TYPE_INCLUDED) {
                rates[INDEX_INCLUDED] += tax.getfValue();
            } else if (tax.getnType() == TaxEntity.TYPE_ADDED) {
                rates[INDEX_ADDED] += tax.getfValue();
            }
        }
        return rates;
    }
}
