/*
 * One extra amount line on a bill, kept as an unsigned value plus a direction flag. The
 * two-argument constructor splits a signed amount into these two parts.
 */
package com.ixsalia.db.entity;

/**
 * 结算单上商品以外的金额行：积分抵扣、抹零、配送费、餐具费、券等。
 * id 为单据行的编号（t_productdoc.nProductID），8 为券。
 */
public class ExtraDiscount {
    private final long id;
    private final String name;
    /** 金额（不带正负号） */
    private final double value;
    /** true 为加收的费用，false 为减免 */
    private final boolean income;

    public ExtraDiscount(long id, String name, double value, boolean income) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.income = income;
    }

    /**
     * 打印用的金额行，编号为 0：正数为加收，负数为减免，例如积分抵扣 5 元传 -5
     */
    public ExtraDiscount(String name, double signedValue) {
        // For example, -5 gives value 5 with income false, and 3 gives value 3 with income true.
        // Zero counts as income.
        this(0L, name, Math.abs(signedValue), signedValue >= 0);
    }

    public long getId() {
        return id;
    }

    public double getValue() {
        return value;
    }

    public boolean isIncome() {
        return income;
    }
}
