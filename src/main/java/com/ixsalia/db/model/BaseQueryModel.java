/*
 * Single-table model whose only added behaviour is forwarding a selection to SqlModel's where
 * state. Its read-only flag starts true and is exposed through a getter and a setter.
 */
package com.ixsalia.db.model;

import android.content.Context;

/**
 * 只读的单表模型
 */
public abstract class BaseQueryModel extends SqlModel {
    private boolean readOnly = true;

    protected BaseQueryModel(Context context, String tableName) {
        super(context, tableName);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * 查询条件
     */
    public void setSelection(String selection, String[] selectionArgs) {
        setWhere(selection, selectionArgs);
    }
}
