/*
 * Shows the upload-success toast on the main thread, ignoring the Boolean that UploadTask emits.
 */
package com.ixsalia.log

import com.ixsalia.infrastructure.R
import com.ixsalia.util.ToastUtil
import io.reactivex.functions.Consumer

/** 日志上传成功提示 */
object SendSuccessConsumer : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        ToastUtil.show(R.string.pos_report_export_mail_send_suc)
    }
}
