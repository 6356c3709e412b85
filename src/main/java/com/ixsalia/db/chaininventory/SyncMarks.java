/*
 * Static helpers that set nIsUpdated to 1 on the rows of one shop that match a key, once their
 * upload has succeeded.
 */
package com.ixsalia.db.chaininventory;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 单据上传成功后把对应行标记为已同步（nIsUpdated = 1）
 */
final class SyncMarks {
    private SyncMarks() {
    }

    /**
     * @return 有行被标记
     */
    static boolean markSynced(SQLiteDatabase db, String table, String keyColumn, String key, String shopId) {
        ContentValues values = new ContentValues();
        values.put("nIsUpdated", 1);
        return db.update(table, values, keyColumn + " = ? and nShopID = ?", new String[]{key, shopId}) > 0;
    }

    static boolean markSynced(SQLiteDatabase db, String table, String keyColumn, String key, String shopId,
                              String extraWhere) {
        ContentValues values = new ContentValues();
        values.put("nIsUpdated", 1);
        // extraWhere is appended verbatim after an AND, so it must be a complete SQL condition
        // without ? placeholders, because only key and shopId are bound.
        return db.update(table, values, keyColumn + " = ? and nShopID = ? and " + extraWhere,
                new String[]{key, shopId}) > 0;
    }
}
