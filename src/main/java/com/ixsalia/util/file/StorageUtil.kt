/*
 * Reports free space in whole megabytes from the first directory that exists: external storage
 * when it is mounted, then the app's files directory. Returns 0 when neither exists.
 */
package com.ixsalia.util.file

import android.os.Environment
import com.ixsalia.basic.RootApplication
import java.io.File

/**
 * 存储空间
 */
object StorageUtil {

    /**
     * 剩余可用空间, 单位 MB。优先看外部存储, 不可用时看应用的数据目录。
     */
    fun getFreeSpace(): Long {
        val candidates = ArrayList<File>()
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            Environment.getExternalStorageDirectory()?.let { candidates.add(it) }
        }
        RootApplication.getInstance()?.filesDir?.let { candidates.add(it) }
        for (dir in candidates) {
            if (dir.exists()) {
                // Integer division truncates, so 1.9 MB free reports 1.
                return dir.usableSpace / (1024 * 1024)
            }
        }
        return 0
    }
}
