/*
 * Passes the pay type, amount, name and channel straight to the base pay item and adds no state or
 * behavior of its own.
 */
package com.ixsalia.main.settlement;

import com.ixsalia.db.entity.PosActivityPayTypeItem;

/**
 * 快速结算的收款行：支付方式（如 10022 扫码）及其支付通道（nSpareField1）
 */
public class PaidSecondTypeItem extends PosActivityPayTypeItem {

    /**
     * @param channel 支付通道，例如 9 为付款码
     */
    public PaidSecondTypeItem(int payTypeID, double amount, String name, long channel) {
        super(payTypeID, amount, name, channel);
    }
}
