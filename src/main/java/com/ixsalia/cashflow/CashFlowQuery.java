/*
 * Adds up one shop's sale payments and refunds from T_ACCOUNTDOC within a time range, for one
 * cashier or for all. query builds a parameterised SQL statement and walks the rows in time order.
 * It fills a Summary with one Entry per row, one PayTypeTotal per payment method, the overall
 * income and refund sums, and counts of distinct sale and refund orders. PayTypeTotal and Summary
 * are plain mutable holders, and this code fills them only inside query.
 */
package com.ixsalia.cashflow;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.IxsaliaConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一段时间内的收支 (收款流水 T_ACCOUNTDOC, 不含已删除的行)
 * <p>
 * 销售收款 nAccountTransacType 800001 (收入), 退款 800002 (支出); sText 为订单号, nAccountID 为支付方式
 * (10001 现金)。交接班和现金流水报表共用。
 */
public class CashFlowQuery {

    /** 销售收款 */
    public static final int TYPE_INCOME = 800001;
    /** 退款 */
    public static final int TYPE_REFUND = 800002;
    /** 现金 */
    public static final long PAY_TYPE_CASH = 10001;

    /**
     * 一笔收款或退款
     */
    public static class Entry {
        public final long time;
        public final String orderNo;
        public final long payTypeId;
        public final String payTypeName;
        /** 收入为正, 退款为负 */
        public final double amount;

        /**
         * The constructor is package-private, so outside code cannot create entries.
         */
        Entry(long time, String orderNo, long payTypeId, String payTypeName, double amount) {
            this.time = time;
            this.orderNo = orderNo;
            this.payTypeId = payTypeId;
            this.payTypeName = payTypeName;
            this.amount = amount;
        }
    }

    /**
     * 一种支付方式的合计
     */
    public static class PayTypeTotal {
        public final long payTypeId;
        public final String name;
        public double income;
        public double refund;

        PayTypeTotal(long payTypeId, String name) {
            this.payTypeId = payTypeId;
            this.name = name;
        }

        /** 收入减退款 */
        public double getNet() {
            // income and refund are both kept as positive sums, so the net amount is their
            // difference.
            return income - refund;
        }
    }

    /**
     * 查询结果
     */
    public static class Summary {
        public final List<Entry> entries = new ArrayList<>();
        public final List<PayTypeTotal> payTypes = new ArrayList<>();
        /** 销售单数 */
        public int saleOrders;
        /** 退货单数 */
        public int refundOrders;
        public double income;
        public double refund;

        public double getNet() {
            return income - refund;
        }

        /** 现金收入减现金退款 */
        public double getCashNet() {
            // Returns the net of the first total whose id is cash; with no cash rows in the range
            // the result is 0.
            for (PayTypeTotal total : payTypes) {
                if (total.payTypeId == PAY_TYPE_CASH) {
                    return total.getNet();
                }
            }
            return 0;
        }
    }

    private CashFlowQuery() {
    }

    /**
     * @param start  开始时间 (含)
     * @param end    结束时间 (不含)
     * @param userId 只统计这个收银员; 为 null 时统计全部
     */
    public static Summary query(long start, long end, String userId) {
        // shopId limits the rows to the current store; a row counts as deleted only when
        // nDeletionFlag is 1, and a null flag counts as not deleted.
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        String shopId = RootApplication.getDbHelper().getShopId();
        StringBuilder sql = new StringBuilder("select nDateTime, sText, nAccountID, sAccountName, fAccountAmount, "
                + "nAccountTransacType from T_ACCOUNTDOC where nShopID=? and nDateTime>=? and nDateTime<? "
                + "and (nDeletionFlag is null or nDeletionFlag != 1) and nAccountTransacType in (?, ?)");
        List<String> args = new ArrayList<>();
        args.add(shopId);
        args.add(String.valueOf(start));
        args.add(String.valueOf(end));
        args.add(String.valueOf(TYPE_INCOME));
        args.add(String.valueOf(TYPE_REFUND));
        // The condition and its argument are added together, so the placeholders and the argument
        // list stay in step.
        if (userId != null) {
            sql.append(" and nUserID=?");
            args.add(userId);
        }
        // Ordering by _id after time gives rows with the same timestamp a fixed order.
        sql.append(" order by nDateTime, _id");

        Summary summary = new Summary();
        // LinkedHashMap keeps payment methods in the order they first appear, which is also their
        // order in time.
        Map<Long, PayTypeTotal> totals = new LinkedHashMap<>();
        Set<String> saleOrders = new HashSet<>();
        Set<String> refundOrders = new HashSet<>();
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                long payTypeId = cursor.getLong(2);
                String name = cursor.getString(3);
                // The stored sign is ignored and the transaction type decides the direction: a
                // refund row of -12.5 and one of 12.5 both become an entry of -12.5 and add 12.5
                // to refund.
                double amount = Math.abs(cursor.getDouble(4));
                boolean refund = cursor.getInt(5) == TYPE_REFUND;
                String orderNo = cursor.getString(1);
                summary.entries.add(new Entry(cursor.getLong(0), orderNo, payTypeId, name, refund ? -amount : amount));
                PayTypeTotal total = totals.get(payTypeId);
                if (total == null) {
                    // A payment method's total takes its name from the first row for that method.
                    total = new PayTypeTotal(payTypeId, name);
                    totals.put(payTypeId, total);
                }
                if (refund) {
                    total.refund += amount;
                    summary.refund += amount;
                    // Orders are counted through sets, so an order paid with cash and card over
                    // two rows counts once, and rows with a null order number count together as
                    // one; the same order can still count once as a sale and once as a refund.
                    refundOrders.add(orderNo);
                } else {
                    total.income += amount;
                    summary.income += amount;
                    saleOrders.add(orderNo);
                }
            }
        }
        summary.payTypes.addAll(totals.values());
        summary.saleOrders = saleOrders.size();
        summary.refundOrders = refundOrders.size();
        return summary;
    }
}
