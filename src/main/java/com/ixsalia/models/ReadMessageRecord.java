/*
 * Marks a message as read in the local message table for the current shop. The constructor makes
 * sure the table exists before any call. markRead first updates an existing row and inserts one
 * only when nothing matched, so it never adds a second row for a message that already has one.
 */
package com.ixsalia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 把本地消息服务的消息记为已读，见 {@link LocalMessageModel}
 */
public class ReadMessageRecord extends BaseModel {

    public ReadMessageRecord(Context context) {
        super(context, LocalMessageModel.TABLE_NAME);
        // Run in the constructor so the update in markRead never meets a missing table.
        LocalMessageModel.ensureTable(getDatabase());
    }

    /**
     * 消息已读；本地还没有该消息的记录时新增一条已读记录
     */
    public boolean markRead(String messageId) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("nIsRead", 1);
        int updated = db.update(LocalMessageModel.TABLE_NAME, values, "sMessageID = ? AND nShopID = ?",
                new String[]{messageId, getShopId()});
        if (updated > 0) {
            return true;
        }
        // The same values already carry nIsRead 1, so the inserted row is created as read.
        values.put("nShopID", getShopId());
        values.put("sMessageID", messageId);
        values.put("nDateTime", System.currentTimeMillis());
        return db.insert(LocalMessageModel.TABLE_NAME, null, values) != -1;
    }
}
