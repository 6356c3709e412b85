/*
 * Mutable row for one payment method in the cash summary. The ID, name and sort order are fixed at
 * construction, while the display amount and the sale, return, top-up and card-refund amounts are
 * filled in later.
 */
package com.ixsalia.report.models;

/**
 * 收银汇总中的一种收款方式：合计金额，以及其中的销售、退货、充值、退会员卡费
 */
public class CashSummaryItem {
    public final long payTypeId;
    public final String name;
    /** 合计金额（显示的文字） */
    public String amount;
    public double saleAmount;
    public double returnAmount;
    public double chargeAmount;
    public double cardReturnAmount;
    /** 显示的顺序，小的在前 */
    public final int sortIndex;

    public CashSummaryItem(long payTypeId, String name, int sortIndex) {
        this.payTypeId = payTypeId;
        this.name = name;
        this.sortIndex = sortIndex;
    }
}
