/*
 * Single-method callback that runs when a sync finishes, with no result passed.
 */
package com.ixsalia.db.sync;

/**
 * 一次同步（下载并合并数据）结束的回调
 */
public interface SyncCallback {
    void onSyncFinished();
}
