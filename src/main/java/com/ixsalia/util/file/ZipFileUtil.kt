/*
 * Extracts zip entries from a file or a stream into a directory, creating folders as needed and
 * refusing any entry that would land outside it.
 */
package com.ixsalia.util.file

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * 解压 zip
 */
object ZipFileUtil {

    /**
     * 把 zip 文件解压到目录
     */
    @Throws(IOException::class)
    fun unzipFile(zipPath: String, destDir: String) {
        FileInputStream(zipPath).use { unzip(destDir, it) }
    }

    /**
     * 把 zip 数据流解压到目录 (不关闭 input)
     */
    @Throws(IOException::class)
    fun unzip(destDir: String, input: InputStream) {
        val root = File(destDir)
        root.mkdirs()
        // The trailing separator stops a sibling such as /data/out2 from passing the prefix check
        // for /data/out.
        val rootPath = root.canonicalPath + File.separator
        val zip = ZipInputStream(input)
        var entry = zip.nextEntry
        while (entry != null) {
            val target = File(root, entry.name)
            // 条目名带 "../" 时不能解压到目录之外
            if (!target.canonicalPath.startsWith(rootPath)) {
                throw IOException("zip entry outside target directory: ${entry.name}")
            }
            if (entry.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                // copyTo reads only the current entry; use closes the output file but leaves zip
                // open.
                target.outputStream().use { zip.copyTo(it) }
            }
            zip.closeEntry()
            entry = zip.nextEntry
        }
    }
}
