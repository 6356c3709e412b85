/*
 * Copies a file from one path to another and records whether that worked. In TO_DB mode the copy
 * must also open read-only as SQLite and answer a query on sqlite_master. The result is fixed in
 * the constructor and read through isSuccess.
 */
package com.ixsalia.milestone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixsalia.util.TemplateFileCopier;

/**
 * 商品备份文件与数据库文件的转换：TO_FILE 把导出的数据库写成备份文件，TO_DB 把备份文件还原为数据库
 * （还原后能作为 SQLite 数据库打开才算成功）。结果见 {@link #isSuccess()}。
 */
public class DatabaseConverter {
    public static final int TO_DB = 1;
    public static final int TO_FILE = 2;
    private static final String TAG = "DatabaseConverter";

    private final boolean success;

    /**
     * @param suffix 还原的数据库文件的后缀（写在文件名上时用），可为空
     */
    public DatabaseConverter(Context context, String fromPath, String toPath, String suffix, int mode) {
        boolean copied = TemplateFileCopier.copyFile(fromPath, toPath);
        // In any mode other than TO_DB, a successful copy alone counts as success. The &&
        // short-circuits, so the database check is skipped when the copy failed.
        success = copied && (mode != TO_DB || isDatabase(toPath));
    }

    private static boolean isDatabase(String path) {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            try {
                // A real query is run so the file's content is read. Any failure from opening or
                // querying is a RuntimeException caught below, which reports false.
                db.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
                return true;
            } finally {
                db.close();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "not a database: " + path, e);
            return false;
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
