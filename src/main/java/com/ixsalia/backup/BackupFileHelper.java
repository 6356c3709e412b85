package com.ixsalia.backup;

import android.content.Context;

import com.ixsalia.basic.RootApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 本地备份目录
 * 备份目录在应用的外部文件目录下 (没有外部存储时在内部文件目录下), 每次备份一个子目录。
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
