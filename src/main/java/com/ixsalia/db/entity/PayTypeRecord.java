/*
 * Adds the direction of the money and the extra text to a checkout payment item. The four-argument
 * constructor makes a receipt with no extra text; the six-argument one sets both.
 */
package com.ixsalia.db.entity;

/**
 * 已结算订单的一条收款记录（T_ACCOUNTDOC 的一行）
 */
public class PayTypeRecord extends PosActivityPayTypeItem {
    /** 收款（nMoneyDirection 为 1）为 true，退款为 false */
    public boolean isPositive;
    /** 附加信息（sSpareField1），如组合支付的明细 JSON */
    public String sSpareField1;

    /**
     * 收款记录，{@link #isPositive} 为 true
     */
    public PayTypeRecord(int payTypeID, double amount, String name, long nSpareField1) {
        this(payTypeID, amount, name, nSpareField1, true, null);
    }

    public PayTypeRecord(int payTypeID, double amount, String name, long nSpareField1, boolean isPositive,
                         String sSpareField1) {
        super(payTypeID, amount, name, nSpareField1);
        this.isPositive = isPositive;
        this.sSpareField1 = sSpareField1;
        // This class's sSpareField1 hides the parent's field of the same name, so both are set.
        // Code that reads either field then sees the same text.
        super.sSpareField1 = sSpareField1;
    }
}
