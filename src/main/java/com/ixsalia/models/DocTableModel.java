/*
 * Creates the extra tables on the database that getDatabase picks for a time range. The message
 * table uses IF NOT EXISTS, so repeat calls leave it as it is.
 */
package com.ixsalia.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 单据相关的附加表：基础表以外、首次使用时才建立的表
 */
public class DocTableModel extends BaseModel {

    public DocTableModel(Context context) {
        super(context);
    }

    /**
     * 建立 [start, end] 所在数据库中的附加表：暂存单据表、消息记录表
     */
    public void createTables(long start, long end) {
        SQLiteDatabase db = getDatabase(start, end);
        TempProductdocTableModel.ensureTable(db);
        LocalMessageModel.ensureTable(db);
    }
}
