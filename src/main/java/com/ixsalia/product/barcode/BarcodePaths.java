/*
 * Static helpers that return the paths used when exporting the product backup. They give the
 * barcode library directory, this app's product database, a temporary export database in the cache
 * directory, and a local fallback folder under the files directory.
 */
package com.ixsalia.product.barcode;

import android.content.Context;

import com.ixsalia.db.base.DatabaseHelper;

import java.io.File;

/**
 * 导出商品备份（.lqk）用到的路径
 */
public class BarcodePaths {

    private BarcodePaths() {
    }

    /** 条码库所在目录，以 "/" 结尾 */
    public static String getDbDir(Context context) {
        return BarcodeDbPath.barcodeDir(context);
    }

    /** 本机的数据库 */
    public static String getSourceDbPath(Context context) {
        return context.getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath();
    }

    /** 导出的商品数据库（临时文件） */
    public static String getExportDbPath(Context context) {
        return new File(context.getCacheDir(), "export.db").getPath();
    }

    /** U 盘不能直接写入时，备份先写在这个目录 */
    public static String getLocalExportDir(Context context) {
        File dir = new File(context.getFilesDir(), "export");
        // The result of mkdirs is not checked; the path is returned either way, including when the
        // folder already exists.
        dir.mkdirs();
        return dir.getPath();
    }
}
