/*
 * Keeps a per-shop record of received message ids with a read flag. The constructor creates the
 * table if needed, so a new instance can be queried at once.
 */
package com.ixsalia.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地消息服务收到的消息记录（T_MESSAGE_RECORD）：消息 id 和是否已读
 */
public class LocalMessageModel extends BaseModel {
    static final String TABLE_NAME = "T_MESSAGE_RECORD";

    public LocalMessageModel(Context context) {
        super(context, TABLE_NAME);
        ensureTable(getDatabase());
    }

    static void ensureTable(SQLiteDatabase db) {
        // nIsRead defaults to 0, so new rows count as unread until something sets the flag.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "nShopID INTEGER, sMessageID TEXT, nIsRead INTEGER DEFAULT 0, nDateTime INTEGER)");
    }

    /**
     * 本店尚未读取内容的消息：first 为记录 id，second 为消息 id
     */
    public List<Pair<Long, String>> queryMessageIds() {
        List<Pair<Long, String>> messages = new ArrayList<>();
        // Oldest first by _id. Only rows with nIsRead exactly 0 match, so a row whose flag is NULL
        // is not returned.
        Cursor cursor = getDatabase().rawQuery("SELECT _id, sMessageID FROM " + TABLE_NAME
                + " WHERE nShopID = ? AND nIsRead = 0 ORDER BY _id", new String[]{getShopId()});
        try {
            while (cursor.moveToNext()) {
                messages.add(Pair.create(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return messages;
    }
}
