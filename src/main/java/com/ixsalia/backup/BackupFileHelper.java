package com.ixsalia.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.base.DatabaseHelper;
import com.ixsalia.db.base.IxsaliaConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * 本地备份目录
 * 备份目录在应用的外部文件目录下 (没有外部存储时在内部文件目录下), 每次备份一个子目录。
 * <p>
 * 备份文件: 数据库的一份拷贝 (writeDatabase), 上传到服务器的再压缩 (gzip, prepareBackupFiles);
 * restoreDatabase 用备份文件的数据替换本机各表的数据。
 */
public class BackupFileHelper {

    private static final String BACKUP_DIR = "backup";
    private static final byte[] SQLITE_HEADER = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

    /**
     * 备份目录, 以 "/" 结尾
     */
    public static String getBackupPath() {
        return getBackupDir(RootApplication.getInstance()).getAbsolutePath() + "/";
    }

    /**
     * 备份目录是否可用(存在或能创建, 并且可写)
     */
    public static boolean isBackupReady() {
        return isBackupReady(RootApplication.getInstance());
    }

    static boolean isBackupReady(Context context) {
        File dir = getBackupDir(context);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * 检查备份文件是否完好
     *
     * @param checkHeader true 时还检查每个文件是否是 SQLite 数据库, false 时只检查文件是否为空
     * @return true: 存在损坏的备份文件
     */
    public static boolean checkBackupFiles(Context context, boolean checkHeader) {
        File[] sets = listBackupSets(context);
        for (File set : sets) {
            File[] files = set.listFiles();
            if (files == null || files.length == 0) {
                return true;
            }
            for (File file : files) {
                if (file.length() == 0 || (checkHeader && !hasSqliteHeader(file))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 删除全部备份
     */
    public static void clearBackupFiles(Context context) {
        for (File set : listBackupSets(context)) {
            deleteRecursively(set);
        }
    }

    /**
     * 在 path 目录下准备上传的备份文件: 数据库拷贝 backupDbName 和它的压缩文件 backupDbLqName
     */
    public static boolean prepareBackupFiles(Context context, String backupDbName, String backupDbLqName, String path) {
        File copy = new File(path, backupDbName);
        if (!writeDatabase(context, copy)) {
            return false;
        }
        try (InputStream in = new FileInputStream(copy);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(path, backupDbLqName)))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 把本机数据库写成一个备份文件 (先把预写日志并入数据库文件再复制)
     */
    public static boolean writeDatabase(Context context, File target) {
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        try (Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            cursor.moveToFirst();
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (InputStream in = new FileInputStream(context.getDatabasePath(DatabaseHelper.DATABASE_NAME));
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
    }

    /**
     * 用备份文件恢复: 本机和备份中都有的表, 清空后换成备份中的行 (只取两边都有的列), 在一个事务中完成
     *
     * @return 恢复的表数; 文件不是数据库时为 -1
     */
    public static int restoreDatabase(File file) {
        if (!hasSqliteHeader(file)) {
            return -1;
        }
        SQLiteDatabase db = IxsaliaConnection.Ixsalia.getIxsaliaDatabaseConnection();
        db.execSQL("ATTACH DATABASE ? AS backup", new Object[]{file.getAbsolutePath()});
        try {
            List<String> tables = new ArrayList<>();
            try (Cursor cursor = db.rawQuery("SELECT name FROM main.sqlite_master WHERE type = 'table' AND name LIKE 'T!_%' ESCAPE '!' "
                    + "AND name IN (SELECT name FROM backup.sqlite_master WHERE type = 'table')", null)) {
                while (cursor.moveToNext()) {
                    tables.add(cursor.getString(0));
                }
            }
            db.beginTransaction();
            try {
                for (String table : tables) {
                    String columns = commonColumns(db, table);
                    db.execSQL("DELETE FROM main." + table);
                    db.execSQL("INSERT INTO main." + table + " (" + columns + ") SELECT " + columns + " FROM backup." + table);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return tables.size();
        } finally {
            db.execSQL("DETACH DATABASE backup");
        }
    }

    /** 表在本机和备份中都有的列, 以逗号分隔 */
    private static String commonColumns(SQLiteDatabase db, String table) {
        List<String> backup = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA backup.table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                backup.add(cursor.getString(1));
            }
        }
        StringBuilder columns = new StringBuilder();
        try (Cursor cursor = db.rawQuery("PRAGMA main.table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                if (backup.contains(cursor.getString(1))) {
                    columns.append(columns.length() == 0 ? "" : ", ").append(cursor.getString(1));
                }
            }
        }
        return columns.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    static File getBackupDir(Context context) {
        File external = context.getExternalFilesDir(BACKUP_DIR);
        return external != null ? external : new File(context.getFilesDir(), BACKUP_DIR);
    }

    /**
     * 全部备份(子目录), 按时间从早到晚排列
     */
    static File[] listBackupSets(Context context) {
        File[] sets = getBackupDir(context).listFiles(File::isDirectory);
        if (sets == null) {
            return new File[0];
        }
        // 子目录名为备份时间 yyyyMMdd_HHmmss, 按名字排序即按时间排序
        Arrays.sort(sets, (a, b) -> a.getName().compareTo(b.getName()));
        return sets;
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private static boolean hasSqliteHeader(File file) {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
            return Arrays.equals(header, SQLITE_HEADER);
        } catch (IOException e) {
            return false;
        }
    }
}
