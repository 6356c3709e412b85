/*
 * Builds the per-day operating report from one grouped query over product records, then derives
 * averages for each day in Java. The start and end of the init value bound the query, an optional
 * user filter narrows it, and paging comes from getLimitSql. Each row is a map of formatted
 * strings under the KEY_ constants plus "day". setHasNextPage is updated after every read.
 */
package com.ixsalia.report.models.operate;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.report.models.ReportModel2;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 营业报表：每天一行，营业额（销售减退货）、客数（销售单数）、客单价、杯数（销售的商品数量减退货）、
 * 每单杯数和杯单价，最近的一天在前。可按员工筛选。
 */
public class OperateReportModel extends ReportModel2 {
    public static final String KEY_AMOUNT = "amount";
    public static final String KEY_CUSTOMER_COUNT = "customerCount";
    public static final String KEY_CUSTOMER_PRICE = "customerPrice";
    public static final String KEY_CUP_COUNT = "cupCount";
    public static final String KEY_CUP_COUNT_AVERAGE = "cupCountAverage";
    public static final String KEY_CUP_PRICE_AVERAGE = "cupPriceAverage";

    public OperateReportModel(Context context) {
        super(context);
    }

    @Override
    public ArrayList<HashMap<String, String>> getReportData() {
        // Arguments are added in the order of the placeholders; the user id is appended only when
        // its clause is added.
        List<String> args = new ArrayList<>();
        args.add(getShopId());
        args.add(String.valueOf(initValue.getStart()));
        args.add(String.valueOf(initValue.getEnd()));
        String userFilter = "";
        if (initValue.getUserID() > 0) {
            userFilter = " and nUserID=?";
            args.add(String.valueOf(initValue.getUserID()));
        }
        // nDateTime is in milliseconds, so it is divided by 1000 before the local-date conversion.
        // Type 100001 adds amount and quantity, 100015 subtracts them, and customers count
        // distinct sale order numbers.
        String sql = "select strftime('%Y-%m-%d', nDateTime / 1000, 'unixepoch', 'localtime') day,"
                + " sum(case nProductTransacType when 100001 then fAmount when 100015 then -fAmount else 0 end),"
                + " count(distinct case when nProductTransacType=100001 then sOrderNo end),"
                + " sum(case nProductTransacType when 100001 then nProductQty when 100015 then -nProductQty else 0 end)"
                + " from T_PRODUCTDOC where nShopID=? and nDateTime>=? and nDateTime<=?"
                + " and (nDeletionFlag is null or nDeletionFlag<>1)" + userFilter
                + " group by day order by day desc" + getLimitSql();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try (Cursor cursor = getDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                double amount = cursor.getDouble(1);
                int customers = cursor.getInt(2);
                double cups = cursor.getDouble(3);
                HashMap<String, String> row = new HashMap<>();
                row.put("day", cursor.getString(0));
                row.put(KEY_AMOUNT, formatAmount(amount));
                row.put(KEY_CUSTOMER_COUNT, String.valueOf(customers));
                // Example: amount 300, 10 customers and 25 cups give 30 per customer, 2.5 cups per
                // order and 12 per cup. A zero divisor yields 0.
                row.put(KEY_CUSTOMER_PRICE, formatAmount(customers == 0 ? 0 : amount / customers));
                row.put(KEY_CUP_COUNT, ToastUtil.formatNumber(cups, true, false));
                row.put(KEY_CUP_COUNT_AVERAGE, ToastUtil.formatNumber(customers == 0 ? 0 : cups / customers, true, false));
                row.put(KEY_CUP_PRICE_AVERAGE, formatAmount(cups == 0 ? 0 : amount / cups));
                rows.add(row);
            }
        }
        // A full page sets hasNextPage; when the last page is exactly full, the next read returns
        // no rows.
        setHasNextPage(rows.size() >= getPageSize());
        return rows;
    }
}
