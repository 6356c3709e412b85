/*
 * Pairs a query with its arguments, held as one comma-joined string rather than an array.
 */
package com.ixsalia.db.entity;

/**
 * 一条查询语句和它的参数（依次以逗号连接，参数本身不含逗号）
 */
public class SqlStatement {
    public final String sql;
    public final String selectionArgs;

    public SqlStatement(String sql, String selectionArgs) {
        this.sql = sql;
        this.selectionArgs = selectionArgs;
    }
}
