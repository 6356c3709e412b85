/*
 * Reads product stock history and product lists from the local database supplied by ReportKeys and
 * implements ProductReport. querySummary runs a query built by the caller and folds its rows into
 * five stock totals. queryRecords turns one page of rows into string maps for display or export
 * and updates the model's next-page flag. queryProducts searches the shop's products, with
 * optional paging. Both history methods read columns by position, so the caller's SQL must return
 * them in the order these methods expect.
 */
package com.ixsalia.report.models.productreport;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.ixsalia.db.entity.ProductEntity;
import com.ixsalia.report.models.ReportKeys;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalProductReport implements ProductReport {
    public Context context;
    private ReportKeys reportModel;

    public LocalProductReport(Context context, ReportKeys reportModel) {
        this.context = context;
        this.reportModel = reportModel;
    }

    @Override
    public double[] querySummary(String sql) {
        double[] r = new double[5]; // {原始库存、当前库存、总入库、总销售和总出库}
        double stockQty = 0, nYinStockQtyTotal = 0, nChuStockQtyTotal = 0
                , nXiaoStockQtyTotal = 0;
        // Column 1 is read as the transaction type, column 3 as the quantity and column 8 as the
        // stock snapshot. All five slots stay 0 when the cursor is null or returns no rows.
        Cursor submits = reportModel.getDatabase().rawQuery(sql, null);

        String sorting = reportModel.getOrderBy();
        if (null != submits) {
            int len = submits.getCount(); // 最后一条
            // 如果是倒序，原始库存从最后一条取，顺序是从第一条取
            int row = 0, last = " order by nDateTime desc".equals(sorting) ? len - 1 : 0;
            while (submits.moveToNext()) {
                double nProductQty = submits.getDouble(3);
                String nProductTransacType = submits.getString(1);
                // Codes 100004 and 100015 count as stock-in, and 100001, 100047 and 100048 count
                // as stock-out. Every other code, including a null type, is added to sales.
                if ("100004".equals(nProductTransacType) || "100015".equals(nProductTransacType)) {
                    // 入库，当前库存加
                    nYinStockQtyTotal += nProductQty;
                } else if ("100001".equals(nProductTransacType) || "100047".equals(nProductTransacType) || "100048".equals(nProductTransacType)) {
                    // 出库，当前库存减
                    nChuStockQtyTotal += nProductQty;
                } else { //销售
                    // 消费出库，当前库存减
                    nXiaoStockQtyTotal += nProductQty;
                }
                if (row == last) { // 第几条
                    // 原始库存 = 当前数量只加上该笔交易（入库为增加，出售和出库为减去)
                    stockQty = submits.getDouble(8);
                }
                row++;
            }
            submits.close();

            // For example, a snapshot of 10 with stock-in 5, sales 3 and stock-out 2 gives a
            // current stock of 10 + 5 - 3 - 2 = 10.
            double nStockQtyTotal = stockQty + nYinStockQtyTotal - nXiaoStockQtyTotal
                    - nChuStockQtyTotal;// 原始库存加上 总入库减去总销售减去总出库为当前数量
            r[0] = stockQty;
            r[1] = nStockQtyTotal;
            r[2] = nYinStockQtyTotal;
            r[3] = nXiaoStockQtyTotal;
            r[4] = nChuStockQtyTotal;
        }
        return r;
    }

    @Override
    public ArrayList<HashMap<String, String>> queryRecords(String sql, boolean sign) {
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        HashMap<String, String> mapItem;
        // A full page, meaning a row count of at least getPageSize(), sets the next-page flag.
        // With a page size of 20 and exactly 20 rows, the flag is true.
        Cursor submits = reportModel.getDatabase().rawQuery(sql, null);

        // 判断是否有多页
        reportModel.setHasNextPage(submits.getCount() >= reportModel.getPageSize());

        // 返回每次查询的记录
        String format = reportModel.getDateFormat(Time.class) + " %H:%M";
        // One Time object is reused for every row. Column 2 is taken as epoch milliseconds and
        // formatted with the model's date pattern plus hours and minutes.
        Time time = new Time();
        while (submits.moveToNext()) {
            String transaction = submits.getString(1);
            mapItem = new HashMap<>();
            mapItem.put("id", submits.getString(0));
            mapItem.put("nDateTime", submits.getString(2));
            mapItem.put("productTransacType", transaction);
            time.set(submits.getLong(2));
            mapItem.put(ReportKeys.exportTimeLabel, reportModel.localizeTime(time.format(format)));
            String qty = ToastUtil.formatNumber(submits.getDouble(3), false,
                    true, 3);
            // When sign is true, stock-in codes get a leading "+" and every other code gets "-". A
            // formatted quantity of 5 becomes "+5" for 100004 and "-5" for a sale. When sign is
            // false, the quantity is left unsigned.
            if (sign) {
                if ("100004".equals(transaction) || "100015".equals(transaction)) {
                    qty = "+" + qty;
                } else {
                    qty = "-" + qty;
                }
            }
            mapItem.put(ReportKeys.productQtyLabel, qty);

            mapItem.put(ReportKeys.exportProductLabel, submits.getString(4));

            mapItem.put(ReportKeys.barcodeLabel, submits.getString(5));

            // Column 6 is used directly as an index into the reason array whenever the order
            // number does not decide the reason.
            int nPhysicalInventoryID = submits.getInt(6);

            String sOrderNo = submits.getString(9);
            mapItem.put("sOrderNo", sOrderNo);

            String[] reasonList = context.getResources()
                    .getStringArray(R.array.check_product_reason);

            String reason;
            // Order numbers containing "XS-" take reason entry 1, and those containing "XSTH" take
            // entry 9. Because "XS-" is tested first, it wins if a number contains both.
            if (sOrderNo.contains("XS-")) {
                reason = reasonList[1];
            } else if (sOrderNo.contains("XSTH")) {
                reason = reasonList[9];
            } else {
                reason = reasonList[nPhysicalInventoryID];
            }
            mapItem.put(ReportKeys.exportReasonLabel, reason);

            mapItem.put(ReportKeys.exportUserLabel, submits.getString(7));
            // Column 8, the stock snapshot, is read as a string here and formatted with the same
            // settings as the quantity.
            String orginalQty = ToastUtil.formatNumber(submits.getString(8), false,
                    true, 3);

            mapItem.put(ReportKeys.originalStockLabel, orginalQty);

            items.add(mapItem);
        }
        submits.close();
        return items;
    }

    @Override
    public ArrayList<ProductEntity> queryProducts(String searchKey, int pageSize, int currentPage) {
        String getProductsSQL = "select "
                + "_id,sProductName,sBarcode"
                + " from t_product "
                + " where nShopID=? "
                + "and ( nProductStatus=600001 or nProductStatus=600002 ) "
                + "and (sProductName like ?  or sText like ? or sBarcode like ? )";
        String getProductsLabel = "";
        // A pageSize of 0 turns paging off. Otherwise the offset is currentPage * pageSize, so
        // pages count from 0, and page 2 with a size of 20 yields "limit 40,20".
        if (pageSize != 0) {
            getProductsLabel = "limit " + currentPage * pageSize + ","
                    + pageSize;
        }
        // The shop id and three copies of the search key fill the four placeholders in order. The
        // key is bound unchanged, so any LIKE wildcards must already be in it.
        Cursor cProductItems = reportModel.getDatabase().rawQuery(
                getProductsSQL + getProductsLabel,
                new String[]{reportModel.getShopId(), searchKey, searchKey,
                        searchKey});
        ArrayList<ProductEntity> items = new ArrayList<>();
        if (null != cProductItems) {
            while (cProductItems.moveToNext()) {
                // Each product is built from its id, its name and an empty third argument, then
                // given its barcode.
                ProductEntity.ProductEntityBuilder builder = new ProductEntity.ProductEntityBuilder(
                        cProductItems.getLong(0),
                        cProductItems.getString(1),
                        "");
                builder.barcode(cProductItems.getString(2));
                items.add(builder.build());
            }
            cProductItems.close();
        }
        return items;
    }
}
