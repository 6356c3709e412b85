/*
 * Maps held-order lines in T_ORDER to SqlModel column descriptors. OrderDetailRow builds or reads
 * one line over DETAIL_COLUMNS. The table object collects pending values through put, and
 * update(orderNo) then applies them to every line of that order in the current shop, stamping the
 * time and setting nIsUpdated to 0.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.db.model.SqlModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 挂单明细表（T_ORDER）：每个商品一行，同一订单号（sOrderNo）的行组成一张挂单。
 */
public class OrderDetailTable extends SqlModel {
    public static final String TABLE_NAME = "T_ORDER";

    public static final SqlModel.Column<String> ORDER_ID = SqlModel.Column.stringColumn("nOrderID");
    public static final SqlModel.Column<Long> PRODUCT_ID = SqlModel.Column.longColumn("nProductID");
    public static final SqlModel.Column<String> PRODUCT_NAME = SqlModel.Column.stringColumn("sProductName");
    public static final SqlModel.Column<Double> PRICE = SqlModel.Column.doubleColumn("fPrice");
    public static final SqlModel.Column<Double> COST_PRICE = SqlModel.Column.doubleColumn("fCostPrice");
    public static final SqlModel.Column<Double> QUANTITY = SqlModel.Column.doubleColumn("nProductQty");
    /** 是否选中，"Y" / "N" */
    public static final SqlModel.Column<String> CHECKED = SqlModel.Column.stringColumn("sIsChecked");
    public static final SqlModel.Column<Long> SORT_NO = SqlModel.Column.longColumn("nSortNo");
    public static final SqlModel.Column<Double> ACTUAL_PRICE = SqlModel.Column.doubleColumn("fActualPrice");
    public static final SqlModel.Column<Double> FINAL_PRICE = SqlModel.Column.doubleColumn("fFinalPrice");
    public static final SqlModel.Column<Long> SERIAL_NO = SqlModel.Column.longColumn("nSerialNo");
    public static final SqlModel.Column<Double> AMOUNT = SqlModel.Column.doubleColumn("fAmount");
    public static final SqlModel.Column<Double> DISCOUNT = SqlModel.Column.doubleColumn("fDiscount");
    public static final SqlModel.Column<Long> CATEGORY_ID = SqlModel.Column.longColumn("nProductType");
    /** 商品的附加信息，JSON 对象 */
    public static final SqlModel.Column<String> PRODUCT_SPARE_FIELD = SqlModel.Column.stringColumn("sSpareField1");
    /** 税、促销、原价、尺码等，JSON 对象 */
    public static final SqlModel.Column<String> TAX_INFO = SqlModel.Column.stringColumn("sSpareField2");
    public static final SqlModel.Column<String> REMARK = SqlModel.Column.stringColumn("sRemark");

    /**
     * OrderDetailRow passes this list to its Record, so the list sets which columns a row is built
     * with. The list cannot be changed at runtime.
     */
    public static final Collection<SqlModel.Column> DETAIL_COLUMNS = Collections.unmodifiableList(Arrays.<SqlModel.Column>asList(
            ORDER_ID, PRODUCT_ID, PRODUCT_NAME, PRICE, COST_PRICE, QUANTITY, CHECKED, SORT_NO, ACTUAL_PRICE,
            FINAL_PRICE, SERIAL_NO, AMOUNT, DISCOUNT, CATEGORY_ID, PRODUCT_SPARE_FIELD, TAX_INFO, REMARK));

    /**
     * 挂单中一个商品的明细
     */
    public static class OrderDetailRow extends SqlModel.Record {
        public OrderDetailRow() {
            super(TABLE_NAME, DETAIL_COLUMNS);
            // A new row starts with an empty JSON object, so code that parses this field gets {}
            // instead of null.
            entry(PRODUCT_SPARE_FIELD).setValue("{}");
        }

        /**
         * Exposes entry() typed by the column's value type, for example Entry<Double> for PRICE.
         */
        public <T> SqlModel.Entry<T> getField(SqlModel.Column<T> column) {
            return entry(column);
        }
    }

    public OrderDetailTable(Context context) {
        super(context, TABLE_NAME);
    }

    public String getShopIdStr() {
        return getShopId();
    }

    /**
     * Values collect until update(String) runs and sends them all in one statement.
     */
    public void put(String column, String value) {
        putValue(column, value);
    }

    /**
     * 用待写入的字段更新当前店铺中这张挂单的所有行，并标记为待同步
     */
    public boolean update(String orderNo) {
        // Adds the timestamp and nIsUpdated to whatever put collected, then limits the update to
        // the given order and the current shop.
        putValue("nOperationTime", String.valueOf(System.currentTimeMillis()));
        putValue("nIsUpdated", "0");
        setWhere("sOrderNo=? and nShopID=?", new String[]{orderNo, getShopIdStr()});
        return update();
    }

    /**
     * 取包含这段时间的数据的数据库
     */
    public SQLiteDatabase readClothesSizeInfoDatabase(long start, long end) {
        // Passes start and end straight to getDatabase(long, long).
        return getDatabase(start, end);
    }
}
