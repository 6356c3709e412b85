/*
 * Uploads pending sync changes synchronously inside the constructor, so creating it blocks the
 * calling thread. Any exception is logged and swallowed, and the backup goes ahead.
 */
package com.ixsalia.db.util;

import android.content.Context;
import android.util.Log;

import com.ixsalia.sync.client.SyncSession;

/**
 * 上传备份前与数据同步的配合: 创建时在当前线程先上传本店待上传的变更, 使云端数据与备份一致
 * (上传失败时留待下次同步)。
 */
public class BackupSyncHelper {
    private static final String TAG = "BackupSyncHelper";

    public BackupSyncHelper(Context context) {
        try {
            SyncSession.getInstance().uploadNow();
        } catch (Exception e) {
            Log.w(TAG, "pending changes not uploaded before the backup", e);
        }
    }
}
