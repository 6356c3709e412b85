/*
 * Passes a screen's sync-success callback to SyncSessionRegistry, keyed by the screen's class, so
 * registering the same class again replaces the earlier callback.
 */
package com.ixsalia.db.sync

/**
 * 界面登记同步成功回调的入口，回调保存在 [SyncSessionRegistry]
 */
object SyncManager {

    /**
     * @param owner 登记回调的界面，用它注销
     */
    fun registerCallback(callback: SyncSuccessCallback, owner: Class<*>) {
        SyncSessionRegistry.instance.register(callback, owner)
    }
}
