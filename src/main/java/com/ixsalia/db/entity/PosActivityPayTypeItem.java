/*
 * Carries one payment method and the amount paid with it at checkout, together with its channel,
 * extra JSON and change. The copying constructor keeps the method, name and channel but takes a
 * new amount. sSpareField1 and change are not carried over, so in the copy they start as null and
 * 0.
 */
package com.ixsalia.db.entity;

import java.io.Serializable;

/**
 * 结算时的一种支付方式及金额
 */
public class PosActivityPayTypeItem implements Serializable {
    /** 支付方式：10001 现金，10006 会员余额，10007 支付宝，10009 微信，10022 扫码… */
    public int payTypeID;
    public double amount;
    public String name;
    /** 支付通道 */
    public long nSpareField1;
    /** 附加信息（JSON），如团购券码 */
    public String sSpareField1;
    /** 找零，只有现金有 */
    public double change;

    public PosActivityPayTypeItem(int payTypeID, double amount, String name, long nSpareField1) {
        this.payTypeID = payTypeID;
        this.amount = amount;
        this.name = name;
        this.nSpareField1 = nSpareField1;
    }

    /**
     * 复制另一种支付方式，金额换为 amount
     */
    public PosActivityPayTypeItem(PosActivityPayTypeItem other, double amount) {
        this(other.payTypeID, amount, other.name, other.nSpareField1);
    }

    @Override
    public String toString() {
        return "PosActivityPayTypeItem{payTypeID=" + payTypeID + ", amount=" + amount + ", name='" + name
                + "', nSpareField1=" + nSpareField1 + '}';
    }
}
