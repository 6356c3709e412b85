/*
 * Called on the io scheduler by LogZipUtil.uploadLogInBackground: flushes logs, zips clothes_log,
 * uploads track.zip and deletes it.
 */
package com.ixsalia.log

import com.ixsalia.basic.RootApplication
import com.ixsalia.infrastructure.R
import com.ixsalia.util.DeviceUtils
import com.ixsalia.oss.OssUploader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Callable

object UploadTask : Callable<Boolean> {
    override fun call(): Boolean {
        //上传日志
        LogFlusher.flush()
        if (LogZipUtil.zipTrackLog()) {
            // Joins phone, user name, app version, shop id and the operation_log string with
            // underscores, then adds a local yyyyMMdd_HHmm_ss timestamp.
            val objectName = "${RootApplication.getIxsaliaPreferenceManager().getUserPhone()}_${RootApplication.getIxsaliaPreferenceManager().getUserName()}_${DeviceUtils.getAppVersion(RootApplication.getInstance())}_${RootApplication.getIxsaliaPreferenceManager().getShopId()}_" + RootApplication.getAppResources().getString(R.string.operation_log) + "_${SimpleDateFormat("yyyyMMdd_HHmm_ss").format(Date())}"
            val file = File(LogZipUtil.getBaseDir() + "/track.zip")
            OssUploader.upload("examplepos-error-log/operation-log", objectName, file)
            // An upload exception skips this delete and routes the Single to SendErrorConsumer.
            file.delete()
        }
        return false
    }
}
