/*
 * Describes T_PRODUCTDOC through typed column constants, a Row type that holds every column of one
 * line, and a method that flags an order's lines as uploaded. ProductDocFeeModel fills Row objects
 * from its own queries, so Row is the shared carrier for lines of this table.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;

import com.ixsalia.db.model.SqlModel;


/**
 * 商品流水（T_PRODUCTDOC）：销售、退货、服务费、税等，每行一个商品或一项费用
 */
public class ProductDocModel_V2 extends SqlModel {

    /**
     * Each constant pairs a column name with its Java type (long, string or double) for typed row
     * access. The names, including nStcokDirection, must match the table's columns exactly.
     */
    public static final SqlModel.Column<Long> _id = SqlModel.Column.longColumn("_id");
    public static final SqlModel.Column<Long> nShopID = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> nUserID = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<String> sOrderNo = SqlModel.Column.stringColumn("sOrderNo");
    public static final SqlModel.Column<Long> nProductTransacType = SqlModel.Column.longColumn("nProductTransacType");
    public static final SqlModel.Column<Long> nProductID = SqlModel.Column.longColumn("nProductID");
    public static final SqlModel.Column<String> sProductName = SqlModel.Column.stringColumn("sProductName");
    public static final SqlModel.Column<Double> nProductQty = SqlModel.Column.doubleColumn("nProductQty");
    public static final SqlModel.Column<Double> fPrice = SqlModel.Column.doubleColumn("fPrice");
    public static final SqlModel.Column<Double> fAmount = SqlModel.Column.doubleColumn("fAmount");
    public static final SqlModel.Column<Double> fReceived = SqlModel.Column.doubleColumn("fReceived");
    public static final SqlModel.Column<Double> fDiscount = SqlModel.Column.doubleColumn("fDiscount");
    public static final SqlModel.Column<Long> nDateTime = SqlModel.Column.longColumn("nDateTime");
    public static final SqlModel.Column<Long> nDeletionFlag = SqlModel.Column.longColumn("nDeletionFlag");
    public static final SqlModel.Column<Long> nStcokDirection = SqlModel.Column.longColumn("nStcokDirection");
    public static final SqlModel.Column<Long> nUpdateFlag = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> nIsUpdated = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<Long> nOperationTime = SqlModel.Column.longColumn("nOperationTime");

    public ProductDocModel_V2(Context context) {
        super(context, "T_PRODUCTDOC");
    }

    /**
     * 订单的商品流水已上传
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public boolean markSynced(long orderTime, String orderNo) {
        // Unlike ProductDocFeeModel.markSynced, no transaction-type condition is passed, so every
        // line of the order in this shop is handed to SyncMarks, fee lines included. The order
        // time fills both database-selection arguments.
        return SyncMarks.markSynced(getDatabase(orderTime, orderTime), getTableName(), "sOrderNo", orderNo, getShopId());
    }

    /**
     * 商品流水的一行（全部列）
     */
    public static class Row extends SqlModel.Row {
        public Row() {
            // Bound to T_PRODUCTDOC so that SqlModel.fillRow can copy a cursor row into it, as
            // ProductDocFeeModel does.
            super("T_PRODUCTDOC", null);
        }
    }
}
