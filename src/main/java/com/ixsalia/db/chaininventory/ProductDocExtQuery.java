/*
 * Read-only query model over the same T_PRODUCTDOC_EXT1 table, with its own copy of the column
 * descriptors: the same 31 column names as ProductDocExtModel, listed in a different order.
 * queryUnsynced returns the rows of one product document for the current shop that are not yet
 * marked updated and whose nOperationTime equals the given time exactly. Each result row is a
 * ProductDocExtQueryRow filled through SqlModel.fillRow.
 */
package com.ixsalia.db.chaininventory;

import android.content.Context;
import android.database.Cursor;

import com.ixsalia.db.model.BaseQueryModel;
import com.ixsalia.db.model.SqlModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Query counterpart of ProductDocExtModel; it reads rows and does not stage or commit values.
 */
public class ProductDocExtQuery extends BaseQueryModel {
    // columns

    public static final SqlModel.Column<Long> ID = SqlModel.Column.longColumn("_id");
    public static final SqlModel.Column<Long> EXTEND_TYPE = SqlModel.Column.longColumn("nExtendType");
    public static final SqlModel.Column<Long> PRODUCT_DOC_ID = SqlModel.Column.longColumn("nProductDocID");
    public static final SqlModel.Column<String> SPARE_TEXT_1 = SqlModel.Column.stringColumn("sSpareField1");
    public static final SqlModel.Column<String> SPARE_TEXT_2 = SqlModel.Column.stringColumn("sSpareField2");
    public static final SqlModel.Column<String> SPARE_TEXT_3 = SqlModel.Column.stringColumn("sSpareField3");
    public static final SqlModel.Column<String> SPARE_TEXT_4 = SqlModel.Column.stringColumn("sSpareField4");
    public static final SqlModel.Column<String> SPARE_TEXT_5 = SqlModel.Column.stringColumn("sSpareField5");
    public static final SqlModel.Column<String> SPARE_TEXT_6 = SqlModel.Column.stringColumn("sSpareField6");
    public static final SqlModel.Column<String> SPARE_TEXT_7 = SqlModel.Column.stringColumn("sSpareField7");
    public static final SqlModel.Column<String> SPARE_TEXT_8 = SqlModel.Column.stringColumn("sSpareField8");
    public static final SqlModel.Column<String> SPARE_TEXT_9 = SqlModel.Column.stringColumn("sSpareField9");
    public static final SqlModel.Column<String> SPARE_TEXT_10 = SqlModel.Column.stringColumn("sSpareField10");
    public static final SqlModel.Column<Long> SPARE_NUMBER_1 = SqlModel.Column.longColumn("nSpareField1");
    public static final SqlModel.Column<Long> SPARE_NUMBER_2 = SqlModel.Column.longColumn("nSpareField2");
    public static final SqlModel.Column<Long> SPARE_NUMBER_3 = SqlModel.Column.longColumn("nSpareField3");
    public static final SqlModel.Column<Long> SPARE_NUMBER_4 = SqlModel.Column.longColumn("nSpareField4");
    public static final SqlModel.Column<Long> SPARE_NUMBER_5 = SqlModel.Column.longColumn("nSpareField5");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_1 = SqlModel.Column.doubleColumn("fSpareField1");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_2 = SqlModel.Column.doubleColumn("fSpareField2");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_3 = SqlModel.Column.doubleColumn("fSpareField3");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_4 = SqlModel.Column.doubleColumn("fSpareField4");
    public static final SqlModel.Column<Double> SPARE_DECIMAL_5 = SqlModel.Column.doubleColumn("fSpareField5");
    public static final SqlModel.Column<Long> DELETION_FLAG = SqlModel.Column.longColumn("nDeletionFlag");
    public static final SqlModel.Column<Long> IS_UPDATED = SqlModel.Column.longColumn("nIsUpdated");
    public static final SqlModel.Column<Long> UPDATE_FLAG = SqlModel.Column.longColumn("nUpdateFlag");
    public static final SqlModel.Column<Long> USER_ID = SqlModel.Column.longColumn("nUserID");
    public static final SqlModel.Column<Long> SHOP_ID = SqlModel.Column.longColumn("nShopID");
    public static final SqlModel.Column<Long> OPERATION_TIME = SqlModel.Column.longColumn("nOperationTime");
    public static final SqlModel.Column<String> PLATFORM = SqlModel.Column.stringColumn("sPlatform");
    public static final SqlModel.Column<Long> DATE_TIME = SqlModel.Column.longColumn("nDateTime");

    /**
     * Column list shared by every ProductDocExtQueryRow; a column constant added above is not part
     * of a row until it is also appended in the static block.
     */
    public static final Collection<SqlModel.Column> ALL_COLUMNS;

    static {
        ArrayList<SqlModel.Column> columns = new ArrayList<>();
        columns.add(ID);
        columns.add(EXTEND_TYPE);
        columns.add(PRODUCT_DOC_ID);
        columns.add(SPARE_TEXT_1);
        columns.add(SPARE_TEXT_2);
        columns.add(SPARE_TEXT_3);
        columns.add(SPARE_TEXT_4);
        columns.add(SPARE_TEXT_5);
        columns.add(SPARE_TEXT_6);
        columns.add(SPARE_TEXT_7);
        columns.add(SPARE_TEXT_8);
        columns.add(SPARE_TEXT_9);
        columns.add(SPARE_TEXT_10);
        columns.add(SPARE_NUMBER_1);
        columns.add(SPARE_NUMBER_2);
        columns.add(SPARE_NUMBER_3);
        columns.add(SPARE_NUMBER_4);
        columns.add(SPARE_NUMBER_5);
        columns.add(SPARE_DECIMAL_1);
        columns.add(SPARE_DECIMAL_2);
        columns.add(SPARE_DECIMAL_3);
        columns.add(SPARE_DECIMAL_4);
        columns.add(SPARE_DECIMAL_5);
        columns.add(DELETION_FLAG);
        columns.add(IS_UPDATED);
        columns.add(UPDATE_FLAG);
        columns.add(USER_ID);
        columns.add(SHOP_ID);
        columns.add(OPERATION_TIME);
        columns.add(PLATFORM);
        columns.add(DATE_TIME);
        // The read-only wrapper stops callers from changing the shared column set after class
        // initialisation.
        ALL_COLUMNS = Collections.unmodifiableCollection(columns);
    }

    public ProductDocExtQuery(Context context) {
        // Must match the table name in the queryUnsynced SQL and in ProductDocExtQueryRow.
        super(context, "T_PRODUCTDOC_EXT1");
    }

    /**
     * Matches on nProductDocID rather than _id, and also requires nOperationTime to equal time
     * exactly. Rows written by ProductDocExtModel.insert2 get their nOperationTime from
     * currentTimeMillis, so the caller needs that exact stored value. Returns the rows, an empty
     * list if rawQuery throws, or a NullPointerException with the message "没有数据" (no data) when
     * nothing matches.
     */
    public ArrayList<ProductDocExtQueryRow> queryUnsynced(String docId, long time) {
        setReadOnly(true);
        String sql = "select * from T_PRODUCTDOC_EXT1 " +//附加信息
                " where nProductDocID = ? and nShopID = " + getShopId() + " and nIsUpdated=0 and nOperationTime="+time;
        Cursor cursor = null;

        try {
            // The same time is passed as both arguments to getDatabase, as in
            // ProductDocExtModel.queryById.
            cursor = getDatabase(time,time).rawQuery(
                    sql,
                    new String[]{String.valueOf(docId)});

        } catch (Exception e) {
            e.printStackTrace();

        }
        ArrayList<ProductDocExtQueryRow> productDocExtEntityList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                // The cursor is closed before throwing, so a caller that catches this exception
                // leaves no cursor open.
                throw new NullPointerException("没有数据");
            }
            while (cursor.moveToNext()) {
                ProductDocExtQueryRow row = new ProductDocExtQueryRow();
                // A new row object for each cursor position, filled from that position's columns.
                SqlModel.fillRow(cursor, row);
                productDocExtEntityList.add(row);
            }
            cursor.close();
        }
        return productDocExtEntityList;
    }

    /**
     * Row bound to the table and this class's ALL_COLUMNS; queryUnsynced creates one per result
     * row.
     */
    public static class ProductDocExtQueryRow extends SqlModel.Row {
        public ProductDocExtQueryRow() {
            super("T_PRODUCTDOC_EXT1", ALL_COLUMNS);
        }
    }


}
