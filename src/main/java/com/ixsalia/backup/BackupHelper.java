/*
 * Runs the automatic database backup for the checkout screen and reports where the newest backup
 * set is, taking the last listed set as the newest.
 */
package com.ixsalia.backup;

import android.content.Context;

import com.ixsalia.basic.RootApplication;

import java.io.File;

/**
 * 收银界面的定时自动备份
 */
public class BackupHelper {

    private BackupHelper() {
    }

    /**
     * 备份数据库 (数据库没有变化时沿用最近一次备份), 保留最近几份
     *
     * @return 最新备份的目录, 备份失败时为空字符串
     */
    public static String backup() {
        Context context = RootApplication.getInstance();
        if (!BackupManager.autoBackup()) {
            return "";
        }
        File[] sets = BackupFileHelper.listBackupSets(context);
        // Returns an empty string both when autoBackup fails and when no backup set exists
        // afterwards.
        return sets.length == 0 ? "" : sets[sets.length - 1].getAbsolutePath();
    }
}
