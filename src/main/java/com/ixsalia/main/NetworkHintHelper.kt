/*
 * Keeps a flag that the network dropped, set by a disconnect event and cleared only when a later
 * check finds a connection. checkConnection queries connectivity on an io thread and reports the
 * result on the main thread. Callers then show the hint if it is still false.
 */
package com.ixsalia.main

import com.ixsalia.basic.RootApplication
import com.ixsalia.rhodolite.R
import com.ixsalia.util.NetworkUtil
import com.ixsalia.util.common.ToastUtil
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 收银界面的断网提示：收到断网广播时记下，网络恢复广播到来时再检查一次，仍然没有网络才提示。
 */
object NetworkHintHelper {
    /**
     * Volatile because it may be written and read on different threads.
     */
    @Volatile
    private var disconnected = false

    fun interface ConnectionCallback {
        fun onResult(connected: Boolean)
    }

    fun onDisconnected() {
        disconnected = true
    }

    fun isDisconnected(): Boolean = disconnected

    /**
     * 在 io 线程检查网络，结果回到主线程；有网络时清除断网记录
     */
    fun checkConnection(callback: ConnectionCallback) {
        // A failed check only prints the error, and the callback is not called at all.
        Single.fromCallable { NetworkUtil.isNetworkConnected(RootApplication.getInstance()) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ connected ->
                if (connected) {
                    // Only a positive result clears the flag; a negative one leaves it as
                    // onDisconnected set it.
                    disconnected = false
                }
                callback.onResult(connected)
            }, { it.printStackTrace() })
    }

    fun showDisconnectedHint() {
        ToastUtil.showToast(R.string.pos_um_save_no_network)
    }
}
