/*
 * Exposes the connection stored in BaseModel.database through a static accessor.
 */
package com.ixsalia.db.base;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库连接的入口
 */
public final class IxsaliaConnection {
    private IxsaliaConnection() {
    }

    public static final class Ixsalia {
        private Ixsalia() {
        }

        /**
         * 当前打开的本地数据库
         */
        public static SQLiteDatabase getIxsaliaDatabaseConnection() {
            SQLiteDatabase db = BaseModel.database;
            // Never opens a connection. A null or closed one raises an unchecked
            // IllegalStateException, so callers need no throws clause.
            if (db == null || !db.isOpen()) {
                throw new IllegalStateException("database is not open");
            }
            return db;
        }
    }
}
