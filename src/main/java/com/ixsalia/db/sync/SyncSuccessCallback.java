/*
 * Called by SyncSessionRegistry.notifySyncSucceeded, on the thread that calls it, once for each
 * registered owner.
 */
package com.ixsalia.db.sync;

/**
 * 一次与云端的数据同步成功完成
 */
public interface SyncSuccessCallback {
    void onSyncSuccess();
}
