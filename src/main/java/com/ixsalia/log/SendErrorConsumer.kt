/*
 * RxJava error consumer shared as one object: logs the throwable through DebugUtil and shows the
 * upload-failed toast.
 */
package com.ixsalia.log

import com.ixsalia.track.util.DebugUtil
import com.ixsalia.util.common.ToastUtil
import com.ixsalia.util.R
import io.reactivex.functions.Consumer

/** 日志上传失败提示 */
object SendErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        DebugUtil.logException(t)
        ToastUtil.showToast(R.string.log_upload_failed)
    }
}
