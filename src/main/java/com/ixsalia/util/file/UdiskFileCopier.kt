/*
 * Copies a file to udiskDir joined directly with fileName and returns the target path with the
 * success flag from TemplateFileCopier.
 */
package com.ixsalia.util.file

import android.content.Context
import com.ixsalia.util.TemplateFileCopier
import java.io.File

/**
 * 把文件复制到 U 盘（或选中的文件夹）
 */
object UdiskFileCopier {
    /**
     * @param fileName 以 "/" 开头的文件名
     * @return 目标路径和是否复制成功；源文件就是目标文件时不复制，算成功
     */
    @JvmStatic
    fun copyToUdisk(context: Context, udiskDir: String, file: File, fileName: String): Pair<String, Boolean> {
        val target = File(udiskDir + fileName)
        // Comparing absolute files keeps a file from being copied onto itself; in that case
        // success only means the file exists.
        if (target.absoluteFile == file.absoluteFile) {
            return Pair(target.path, file.exists())
        }
        return Pair(target.path, TemplateFileCopier.copyFile(file.path, target.path))
    }
}
