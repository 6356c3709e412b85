/*
 * Declares typed Column constants for T_ACCOUNTDOC that SqlModel works with, and marks an order's
 * payment rows as uploaded. Of the spare columns only nSpareField1 and sSpareField1 are mapped;
 * ALL_COLUMNS lists all eighteen constants, and Row is built over exactly that set.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;

import com.ixsalia.db.model.SqlModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 收款流水（T_ACCOUNTDOC）：一笔结算中一种支付方式一行，sText 为订单号
 */
public class AccountDocModel extends SqlModel {
    /** 收款 */
    public static final int DEBIT_TYPE = 800001;
    /**
     * Parsed from the string constant when the class loads, so TableConstants.MONEY_DIRECTION_IN
     * must hold a plain integer; otherwise the NumberFormatException aborts class initialisation.
     */
    public static final int DEBIT_DIRECTION = Integer.parseInt(TableConstants.MONEY_DIRECTION_IN);
    /** 退款（冲销） */
    public static final int CREDIT_TYPE = 800002;
    /**
     * Same parse, and the same requirement, for MONEY_DIRECTION_OUT.
     */
    public static final int CREDIT_DIRECTION = Integer.parseInt(TableConstants.MONEY_DIRECTION_OUT);

    /**
     * Each constant pairs a column name with a Java type: INTEGER columns as Long, REAL as Double
     * and TEXT as String, matching the table definition in DatabaseHelper.
     */
    public static final SqlModel.Column<Long> _id = SqlModel.Column.longColumn("_id");
    public static final SqlModel.Column<Long> nShopID = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> nUserID = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<String> sText = SqlModel.Column.stringColumn("sText");
    public static final SqlModel.Column<Long> nAccountID = SqlModel.Column.longColumn("nAccountID");
    public static final SqlModel.Column<String> sAccountName = SqlModel.Column.stringColumn("sAccountName");
    public static final SqlModel.Column<Double> fAccountAmount = SqlModel.Column.doubleColumn("fAccountAmount");
    public static final SqlModel.Column<Long> nAccountTransacType = SqlModel.Column.longColumn("nAccountTransacType");
    public static final SqlModel.Column<Long> nMoneyDirection = SqlModel.Column.longColumn("nMoneyDirection");
    public static final SqlModel.Column<Long> nDeletionFlag = SqlModel.Column.longColumn("nDeletionFlag");
    public static final SqlModel.Column<Long> nBPartnerID = SqlModel.Column.longColumn("nBPartnerID");
    public static final SqlModel.Column<Long> nDateTime = SqlModel.Column.longColumn("nDateTime");
    public static final SqlModel.Column<Long> nUpdateFlag = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> nIsUpdated = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<Long> nOperationTime = SqlModel.Column.longColumn("nOperationTime");
    public static final SqlModel.Column<String> sPlatform = SqlModel.Column.stringColumn("sPlatform");
    public static final SqlModel.Column<Long> nSpareField1 = SqlModel.Column.longColumn("nSpareField1");
    public static final SqlModel.Column<String> sSpareField1 = SqlModel.Column.stringColumn("sSpareField1");

    /**
     * A constant that is not listed here is left out of every Row.
     */
    public static final Collection<SqlModel.Column> ALL_COLUMNS = Collections.unmodifiableList(Arrays.<SqlModel.Column>asList(
            _id, nShopID, nUserID, sText, nAccountID, sAccountName, fAccountAmount, nAccountTransacType,
            nMoneyDirection, nDeletionFlag, nBPartnerID, nDateTime, nUpdateFlag, nIsUpdated, nOperationTime,
            sPlatform, nSpareField1, sSpareField1));

    public AccountDocModel(Context context) {
        super(context, "T_ACCOUNTDOC");
    }

    /**
     * 订单的收款流水已上传
     *
     * @param orderTime 订单时间，用来选择数据库
     */
    public boolean markSynced(long orderTime, String orderNo) {
        // Passes orderTime as both ends of the range given to getDatabase. SyncMarks then receives
        // the table, the key column sText, the order number and the shop ID, and its result is
        // returned.
        return SyncMarks.markSynced(getDatabase(orderTime, orderTime), getTableName(), "sText", orderNo, getShopId());
    }

    public static class Row extends SqlModel.Row {
        public Row() {
            super("T_ACCOUNTDOC", ALL_COLUMNS);
        }
    }
}
