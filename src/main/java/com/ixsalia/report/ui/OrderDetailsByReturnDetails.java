/*
 * TransactionReport screen that lists the return orders of one sale. start passes the sale number
 * under originOrderNo and its time under orderTime, and the overrides supply the title and return
 * that number through getOriginOrderNo.
 */
package com.ixsalia.report.ui;

import android.content.Context;
import android.content.Intent;

import com.ixsalia.rhodolite.R;

/**
 * 一张销售单的全部退货单，点开进入退货单的明细
 */
public class OrderDetailsByReturnDetails extends TransactionReport {
    private static final String EXTRA_ORIGIN_ORDER_NO = "originOrderNo";

    /**
     * The given context starts the activity directly; the number and time are stored as string
     * extras.
     */
    public static void start(Context context, String orderNo, String orderTime) {
        Intent intent = new Intent(context, OrderDetailsByReturnDetails.class);
        intent.putExtra(EXTRA_ORIGIN_ORDER_NO, orderNo);
        intent.putExtra("orderTime", orderTime);
        context.startActivity(intent);
    }

    @Override
    protected int getReportTitle() {
        return R.string.report4_return_orders_title;
    }

    @Override
    protected String getOriginOrderNo() {
        String orderNo = getIntent().getStringExtra(EXTRA_ORIGIN_ORDER_NO);
        // A missing extra becomes an empty string, so callers never receive null.
        return orderNo == null ? "" : orderNo;
    }
}
