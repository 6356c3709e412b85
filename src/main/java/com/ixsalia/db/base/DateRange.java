/*
 * Holds a time range with ordered bounds and returns the shared database connection.
 */
package com.ixsalia.db.base;

import android.database.sqlite.SQLiteDatabase;

/**
 * 一段时间（毫秒），用来取保存这段时间数据的数据库
 */
public class DateRange {
    public final long start;
    public final long end;

    public DateRange(long start, long end) {
        // Sorting the bounds turns (200, 100) into start 100, end 200, so start <= end always
        // holds.
        this.start = Math.min(start, end);
        this.end = Math.max(start, end);
    }

    /**
     * 数据都在同一个本地数据库中，返回当前打开的连接
     */
    public SQLiteDatabase open() {
        return IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
    }
}
