package com.ixsalia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Backups copy the app's database files into a dated folder; clearing keeps the newest; a
 * damaged backup file is found by the check.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupManagerTest {

    @Test
    public void backsUpDatabasesAndKeepsTheNewest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("shop.db"), null);
        db.execSQL("CREATE TABLE t (v TEXT)");
        db.execSQL("INSERT INTO t VALUES ('a')");
        db.close();

        assertTrue(BackupManager.tryBackup(context, true));
        File[] sets = BackupFileHelper.listBackupSets(context);
        assertEquals(1, sets.length);
        File copy = new File(sets[0], "shop.db");
        assertEquals(context.getDatabasePath("shop.db").length(), copy.length());
        assertFalse(BackupFileHelper.checkBackupFiles(context, true));

        // nothing changed since the last backup: no new copy
        assertTrue(BackupManager.tryBackup(context, false));
        assertEquals(1, BackupFileHelper.listBackupSets(context).length);

        // an older backup is removed by clearBackup
        File older = new File(BackupFileHelper.getBackupDir(context), "20000101_000000");
        assertTrue(older.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(older, "shop.db"))) {
            out.write("not a database".getBytes());
        }
        assertTrue(BackupFileHelper.checkBackupFiles(context, true));
        BackupManager.clearBackup(context);
        assertFalse(older.exists());
        assertEquals(1, BackupFileHelper.listBackupSets(context).length);

        BackupFileHelper.clearBackupFiles(context);
        assertEquals(0, BackupFileHelper.listBackupSets(context).length);
    }
}
