/*
 * Single-table model that buffers column values and writes them as one row with SQLite's
 * replace-on-conflict, so a row with the same key is deleted and reinserted. A read-only flag,
 * false by default, makes commit write nothing while it still discards the buffer.
 */
package com.ixsalia.db.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 可写的单表模型：用 {@link #setValue(String, String)} 暂存字段值，{@link #commit()} 写入一行
 * （主键相同的行被替换）。设为只读后 commit 不写入。
 */
public abstract class BaseEditModel extends SqlModel {
    private static final String TAG = "BaseEditModel";

    private boolean readOnly;

    protected BaseEditModel(Context context, String tableName) {
        super(context, tableName);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setValue(String column, String value) {
        putValue(column, value);
    }

    /**
     * 同 {@link #setValue(String, String)}
     */
    public void setField(String column, String value) {
        putValue(column, value);
    }

    /**
     * 查询条件
     */
    public void setSelection(String selection, String[] selectionArgs) {
        setWhere(selection, selectionArgs);
    }

    /**
     * 写入暂存的字段值，成功后清空
     *
     * @return 写入成功；只读或没有字段值时为 false
     */
    public boolean commit() {
        // Read-only and empty buffers both return false and clear the values, so nothing staged
        // survives a refused commit.
        if (readOnly || !hasValues()) {
            values.clear();
            return false;
        }
        try {
            // With REPLACE the conflicting row is removed first, so columns missing from the
            // buffer take their defaults rather than their old values.
            long rowId = getDatabase().insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return rowId != -1;
        } catch (SQLException e) {
            Log.e(TAG, "commit to " + getTableName() + " failed", e);
            return false;
        } finally {
            values.clear();
        }
    }
}
