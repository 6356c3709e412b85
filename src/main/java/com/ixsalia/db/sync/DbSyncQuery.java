/*
 * Holds the parameters of one sync query; build checks them against the live database and derives
 * the query type and the operation type. The setters can run in any order, but build needs the
 * database, table and column set first. queryType and operateType only hold derived values after
 * build returns without throwing. The three need flags are never changed here and stay true.
 */
package com.ixsalia.db.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * 描述一组要同步的数据：哪张表、按哪一列的哪个值，以及同步、上传、备份的要求。
 * {@link #build()} 核对表是否存在，并按本地是否已有这些行决定是新增还是修改。
 */
public class DbSyncQuery {
    /** 按一个值查询 */
    public static final int QUERY_SINGLE = 0;
    /** 按逗号分隔的多个值查询 */
    public static final int QUERY_MULTIPLE = 1;

    /**
     * Required by build; the setter does not check it.
     */
    private SQLiteDatabase database;
    private String tableName = "";
    private String shopId = "";
    private String columnName = "";
    private String columnValue = "";
    private int queryType = QUERY_SINGLE;
    /**
     * Stays INSERT until build finds a matching row.
     */
    private int operateType = DbSyncUtil.OPERATE_INSERT;
    private boolean needSync = true;
    private boolean needUpload = true;
    private boolean needBackup = true;

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }

    /**
     * 确定查询方式和变更类型
     *
     * @throws IllegalStateException 缺少表名、列名或数据库中没有这张表
     */
    public DbSyncQuery build() {
        if (TextUtils.isEmpty(tableName) || TextUtils.isEmpty(columnName) || database == null) {
            throw new IllegalStateException("table, column and database are required");
        }
        // Both names are concatenated into the SQL below, so only letters, digits and underscore
        // pass; 'T_PRODUCT' passes, while 'T PRODUCT' throws.
        if (!tableName.matches("[A-Za-z0-9_]+") || !columnName.matches("[A-Za-z0-9_]+")) {
            throw new IllegalStateException("bad table or column name: " + tableName + "." + columnName);
        }
        // The lookup ignores case, matching SQLite's own case-insensitive table names, so
        // 't_product' passes here and also works in the later select.
        Cursor tableCursor = database.rawQuery("select 1 from sqlite_master where type='table' and name=? collate nocase",
                new String[]{tableName});
        try {
            if (!tableCursor.moveToFirst()) {
                throw new IllegalStateException("no table " + tableName);
            }
        } finally {
            tableCursor.close();
        }
        // Any comma makes the query MULTIPLE: '12, 15' gives MULTIPLE and firstValue '12'. A null
        // value counts as SINGLE and is looked up as an empty string.
        queryType = columnValue != null && columnValue.contains(",") ? QUERY_MULTIPLE : QUERY_SINGLE;
        String firstValue = columnValue == null ? "" : columnValue.split(",")[0].trim();
        // Only the first value decides the operation: if that row exists for the shop, the result
        // is UPDATE even when later values in the list have no row. An unset shopId is matched as
        // the empty string.
        Cursor rowCursor = database.rawQuery("select 1 from " + tableName + " where " + columnName + "=? and nShopID=? limit 1",
                new String[]{firstValue, shopId});
        try {
            operateType = rowCursor.moveToFirst() ? DbSyncUtil.OPERATE_UPDATE : DbSyncUtil.OPERATE_INSERT;
        } finally {
            rowCursor.close();
        }
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public String getShopId() {
        return shopId;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnValue() {
        return columnValue;
    }

    public int getQueryType() {
        return queryType;
    }

    public int getOperateType() {
        return operateType;
    }

    public boolean isNeedSync() {
        return needSync;
    }

    public boolean isNeedUpload() {
        return needUpload;
    }

    public boolean isNeedBackup() {
        return needBackup;
    }
}
