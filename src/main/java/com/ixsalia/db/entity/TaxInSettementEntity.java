/*
 * Running total for one tax within a settlement. It is created with the first amounts, then
 * addAmount folds in each further line of the same tax. Identity fields are final; the three
 * totals and the type stay public and mutable.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 结算单中一种税的合计。保存为商品流水（类型 100060）时：
 * fAmount 为税额，fSpareField4 为计税的商品金额，fSpareField1 为另加的价外税额。
 */
public class TaxInSettementEntity implements Serializable {
    public final long taxID;
    public final String taxName;
    /** 税率（百分比） */
    public final double taxValue;
    /** 税额 */
    public double amountOfTax;
    /** 计税的商品金额 */
    public double amountOfProductList;
    /** 价外税额 */
    public double spareField1;
    /** 计税方式：{@link TaxEntity#TYPE_INCLUDED} 价内税，{@link TaxEntity#TYPE_ADDED} 价外税 */
    public int taxType = TaxEntity.TYPE_INCLUDED;

    /**
     * The constructor takes no type. taxType starts as included, and callers change it on the
     * field.
     */
    public TaxInSettementEntity(long taxID, String taxName, double taxValue, double amountOfTax,
                                double amountOfProductList, double spareField1) {
        this.taxID = taxID;
        this.taxName = taxName;
        this.taxValue = taxValue;
        this.amountOfTax = amountOfTax;
        this.amountOfProductList = amountOfProductList;
        this.spareField1 = spareField1;
    }

    /**
     * 同一种税再加一笔：税额、计税的商品金额和价外税额各自累加
     */
    public void addAmount(double tax, double amount, double extraTax) {
        // Example: a total of tax 5, goods 50 and extra 0, plus addAmount(10, 100, 0), becomes 15,
        // 150 and 0. No rounding is applied.
        amountOfTax += tax;
        amountOfProductList += amount;
        spareField1 += extraTax;
    }

    public double getAmountOfTax() {
        return amountOfTax;
    }

    public long getTaxID() {
        return taxID;
    }

    public String getTaxName() {
        return taxName;
    }

    public double getTaxValue() {
        return taxValue;
    }

    public double getAmountOfProductList() {
        return amountOfProductList;
    }

    public double getSpareField1() {
        return spareField1;
    }

    public int getTaxType() {
        return taxType;
    }
}
