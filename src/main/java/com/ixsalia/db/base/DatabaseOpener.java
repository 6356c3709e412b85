/*
 * Keeps a start and end time, and open() returns the connection held in BaseModel.database.
 */
package com.ixsalia.db.base;

import android.database.sqlite.SQLiteDatabase;

/**
 * 打开保存某段时间数据的数据库。所有店铺、所有时间的数据都在同一个文件中，
 * 所以时间只作说明，打开的总是当前的本地数据库。
 */
public class DatabaseOpener {
    private final long start;
    private final long end;

    /**
     * @param start 开始时间（毫秒）
     * @param end   结束时间（毫秒）
     */
    public DatabaseOpener(long start, long end) {
        this.start = start;
        this.end = end;
    }

    /**
     * @throws Exception 数据库尚未打开
     */
    public SQLiteDatabase open() throws Exception {
        // Reads the shared field on each call and never opens a connection itself. A null or
        // closed connection raises a checked Exception.
        SQLiteDatabase db = BaseModel.database;
        if (db == null || !db.isOpen()) {
            throw new Exception("database is not open");
        }
        return db;
    }
}
