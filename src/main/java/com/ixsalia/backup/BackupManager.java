/*
 * Copies the app's database files into a subfolder of the backup directory named after the backup
 * time, and deletes older subfolders. tryBackup does the copy, but skips it when nothing has
 * changed since the last set. autoBackup runs tryBackup and then keeps a fixed number of sets,
 * while clearBackup keeps only one. Every public method is synchronized on the class, so a backup
 * and a cleanup never overlap, and each listing of sets takes the last array element as the
 * newest.
 */
package com.ixsalia.backup;

import android.content.Context;

import com.ixsalia.basic.RootApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地数据备份
 * 把应用的数据库文件复制到备份目录(BackupFileHelper)下以备份时间命名的子目录中。
 */
public class BackupManager {

    /** 自动备份最多保留的份数 */
    private static final int MAX_AUTO_BACKUPS = 5;

    /**
     * 备份数据库
     *
     * @param force false 时, 若最近一次备份晚于所有数据库文件的修改时间则不再备份
     * @return 备份成功, 或已有最新的备份
     */
    public static synchronized boolean tryBackup(Context context, boolean force) {
        if (!BackupFileHelper.isBackupReady(context)) {
            return false;
        }
        List<File> databases = listDatabaseFiles(context);
        if (databases.isEmpty()) {
            return false;
        }
        long lastModified = 0;
        long totalSize = 0;
        for (File db : databases) {
            // The newest modification time across all the files decides whether the backup is
            // current, and the summed length is the space the copy needs.
            lastModified = Math.max(lastModified, db.lastModified());
            totalSize += db.length();
        }
        File[] sets = BackupFileHelper.listBackupSets(context);
        // For example, a database last written at 10:00 and a newest set modified at 10:05 count
        // as unchanged, so the method returns true without copying.
        if (!force && sets.length > 0 && sets[sets.length - 1].lastModified() >= lastModified) {
            return true;
        }
        File backupDir = BackupFileHelper.getBackupDir(context);
        if (backupDir.getUsableSpace() < totalSize) {
            return false;
        }
        // Folder names have one-second resolution, so two backups in the same second get the same
        // name; the existing folder is then deleted and rebuilt.
        File set = new File(backupDir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
        if (set.exists()) {
            BackupFileHelper.deleteRecursively(set);
        }
        if (!set.mkdirs()) {
            return false;
        }
        try {
            for (File db : databases) {
                copy(db, new File(set, db.getName()));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the whole set, so a partial backup is not left behind as the
            // newest one.
            BackupFileHelper.deleteRecursively(set);
            return false;
        }
    }

    /**
     * 只保留最近一次备份, 删除更早的备份以释放空间
     */
    public static synchronized void clearBackup(Context context) {
        keepLatest(context, 1);
    }

    /**
     * 定时自动备份, 保留最近 MAX_AUTO_BACKUPS 份
     *
     * @return 备份成功, 或已有最新的备份
     */
    public static synchronized boolean autoBackup() {
        Context context = RootApplication.getInstance();
        if (tryBackup(context, false)) {
            // Older sets are pruned only after a success, and that includes the case where the
            // existing backup was still current.
            keepLatest(context, MAX_AUTO_BACKUPS);
            return true;
        }
        return false;
    }

    private static void keepLatest(Context context, int count) {
        File[] sets = BackupFileHelper.listBackupSets(context);
        // Deletes from the front of the array until count sets remain; with 7 sets and a count of
        // 5 it removes indices 0 and 1, and with fewer sets than count it deletes nothing.
        for (int i = 0; i < sets.length - count; i++) {
            BackupFileHelper.deleteRecursively(sets[i]);
        }
    }

    /**
     * 应用的数据库文件, 不含日志文件
     */
    private static List<File> listDatabaseFiles(Context context) {
        List<File> result = new ArrayList<>();
        // The parent of any database path is the app's database directory; the name "backup" is
        // only used to build that path.
        File dir = context.getDatabasePath("backup").getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String name = file.getName();
            // SQLite journal, WAL and shared-memory side files are left out, so only the main
            // database files are copied.
            if (file.isFile() && !name.endsWith("-journal") && !name.endsWith("-wal") && !name.endsWith("-shm")) {
                result.add(file);
            }
        }
        return result;
    }

    private static void copy(File from, File to) throws IOException {
        // The data is written to a .tmp file and then renamed, so a file under its final name is
        // always a complete copy.
        File temp = new File(to.getPath() + ".tmp");
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        if (!temp.renameTo(to)) {
            temp.delete();
            throw new IOException("rename failed " + to);
        }
    }
}
