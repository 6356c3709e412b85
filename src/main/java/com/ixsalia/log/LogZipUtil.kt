/*
 * Packs the clothes_log folder under the app's external storage directory into a track.zip beside
 * it, for UploadTask to send, and starts that upload off the main thread. zipTrackLog checks the
 * source, clears any old archive and reports every failure as false. The public zipFile opens the
 * stream, and the private overload walks the tree recursively.
 */
package com.ixsalia.log

import android.os.Environment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.ixsalia.track.util.TrackFileUtil

object LogZipUtil {
    fun getBaseDir(): String {
        val file = Environment.getExternalStorageDirectory()
        return file.absolutePath + "/examplepos/"
    }

    fun getClothesLogPath(): String {
        val baseDir = getBaseDir()
        return baseDir + "clothes_log"
    }

    /**
     * The callable runs on the io scheduler and the result consumers run on the main thread; the
     * returned Disposable is not kept.
     */
    fun uploadLogInBackground() {
        Single.fromCallable(UploadTask)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SendSuccessConsumer, SendErrorConsumer)
    }

    /**
     * Synchronized, so two callers cannot delete and rewrite track.zip at the same time.
     */
    @Synchronized
    fun zipTrackLog(): Boolean {
        val srcDicString = getClothesLogPath()
        val desParentDic = getBaseDir()
        val srcFile = File(srcDicString)
        val desFile = File("$desParentDic/track.zip")
        if (!srcFile.exists()) {
            return false
        }
        if (desFile.exists()) {
            desFile.delete()
        }
        TrackFileUtil.createFile(desParentDic, "track.zip")
        try {
            zipFile(srcFile.absolutePath, desFile.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    @Throws(Exception::class)
    fun zipFile(srcFileString: String, zipFileString: String) {
        val outZip = ZipOutputStream(FileOutputStream(zipFileString))
        val file = File(srcFileString)
        try {
            // Splitting the path into parent folder and name makes the source folder itself the
            // first node walked, here the base dir plus clothes_log.
            zipFile(file.parent + File.separator, file.name, outZip)
            outZip.finish()
        } finally {
            outZip.close()
        }
    }

    @Throws(Exception::class)
    private fun zipFile(folderString: String, fileString: String, zipOutputSteam: ZipOutputStream?) {
        if (zipOutputSteam == null) return
        val file = File(folderString + fileString)
        if (file.isFile) {
            // Entries carry only the bare file name, so folder structure is flattened; two
            // same-named files in different folders make putNextEntry throw, which zipTrackLog
            // reports as false.
            val zipEntry = ZipEntry(fileString)
            val inputStream = FileInputStream(file)
            try {
                zipOutputSteam.putNextEntry(zipEntry)
                var len: Int = -1
                val buffer = ByteArray(8192)
                while (inputStream.read(buffer).also { len = it } != -1) {
                    zipOutputSteam.write(buffer, 0, len)
                }
                zipOutputSteam.closeEntry()
            } finally {
                inputStream.close()
            }
        } else {
            // list() returns null when the path is not a readable directory; the thrown exception
            // also ends in false.
            val fileList = file.list() ?: throw NullPointerException()
            if (fileList!!.size == 0) {
                // An empty folder becomes a name-plus-separator entry, so it still appears in the
                // archive.
                zipOutputSteam.putNextEntry(ZipEntry(fileString + File.separator))
                zipOutputSteam.closeEntry()
            }
            for (i in fileList.indices) {
                zipFile(folderString + fileString + "/", fileList[i], zipOutputSteam)
            }
        }
    }
}
