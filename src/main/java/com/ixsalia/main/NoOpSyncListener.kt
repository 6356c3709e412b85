/*
 * Supplies a stateless SyncResultListener whose onResult ignores its argument.
 */
package com.ixsalia.main

import com.ixsalia.db.sync.DeviceIdHelper

object NoOpSyncListener : DeviceIdHelper.SyncResultListener {
    fun onResult(callback: SyncCallback?) {
        // no op

    }

    interface SyncCallback
}
