/*
 * Stands in for cloud.storage.oss.OssClient, a small object-storage client from an outside library
 * that can't be had. Built on the real Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), with
 * the endpoint and temporary credentials coming from the app's server settings
 * (com.ixsalia.oss.OssUploader).
 */
package cloud.storage.oss

import android.content.Context
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.ixsalia.oss.OssUploader
import java.io.File

class OssClient(private val context: Context) {

    companion object {
        /** 应用文件 (如价签模板) 所在的存储空间 */
        const val BUCKET = "vendor-pos"
    }

    /**
     * 上传本地文件
     *
     * @return 对象的访问地址; 上传失败时返回 null
     */
    fun upload(bucket: String, objectKey: String, localPath: String): String? {
        return try {
            val oss = OssUploader.createClient(context, bucket)
            oss.putObject(PutObjectRequest(bucket, objectKey, localPath))
            oss.presignPublicObjectURL(bucket, objectKey)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 下载对象到本地文件
     *
     * @return 是否下载成功
     */
    fun download(bucket: String, objectKey: String, localPath: String): Boolean {
        val target = File(localPath)
        val partial = File("$localPath.part")
        return try {
            val result = OssUploader.createClient(context, bucket).getObject(GetObjectRequest(bucket, objectKey))
            target.parentFile?.mkdirs()
            result.objectContent.use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            }
            // 下载完整后再换成目标文件, 中途失败不留下半个文件
            target.delete()
            partial.renameTo(target)
        } catch (e: Exception) {
            e.printStackTrace()
            partial.delete()
            false
        }
    }
}
