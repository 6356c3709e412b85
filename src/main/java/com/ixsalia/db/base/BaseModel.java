package com.ixsalia.db.base;

import android.database.sqlite.SQLiteDatabase;

/**
 * 共享的数据库连接。数据库打开（或重新打开）时由 {@link #attach(SQLiteDatabase)} 设置，
 * {@link #database} 与 {@link #sharedDatabase} 始终是同一个连接。
 */
public final class BaseModel {
    public static volatile SQLiteDatabase database;
    public static volatile SQLiteDatabase sharedDatabase;

    private BaseModel() {
    }

    public static void attach(SQLiteDatabase db) {
        database = db;
        sharedDatabase = db;
    }
}
