/*
 * Uploads a local file as one OSS object, building a new OSS client for each upload from the
 * current server settings. createClient sets timeouts and a retry limit, gets temporary
 * credentials from the STS path on AppPaths.baseUrl, and resolves the fixed OSS endpoint through
 * AppPaths. upload and uploadFile both end in uploadObject, which splits an optional folder off
 * the bucket text. uploadFile first checks that the path is a regular file.
 */
package com.ixsalia.oss

import android.content.Context
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.ixsalia.basic.RootApplication
import com.ixsalia.pos.config.server.AppPaths
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * 上传文件到阿里云 OSS
 *
 * 不在应用里放访问密钥: 每次由 OSS SDK 向应用服务器的 STS 接口取临时凭证
 * (返回 StatusCode, AccessKeyId, AccessKeySecret, SecurityToken, Expiration)。
 * OSS 地址和 STS 地址都经 [AppPaths], 随服务器设置改变。
 */
object OssUploader {

    private const val OSS_HOST = "oss-cn-qingdao.aliyuncs.com"
    private const val OSS_ENDPOINT = "http://$OSS_HOST"
    private const val STS_PATH = "/api/oss/sts-token"

    /**
     * 建一个访问 bucket 的 OSS 客户端 (每次按当前服务器设置建立)
     */
    internal fun createClient(context: Context, bucket: String): OSS {
        val configuration = ClientConfiguration()
        // The SDK takes these in milliseconds: 15 s to connect and 60 s per socket wait, with up
        // to two retries of a failed request.
        configuration.connectionTimeout = 15 * 1000
        configuration.socketTimeout = 60 * 1000
        configuration.maxErrorRetry = 2
        // 服务器设置指向 IP 地址时, SDK 直接访问该地址 (路径为 /对象名), 请求头 Host 用这里的值,
        // 与正式环境的 "存储空间.OSS 域名" 一致
        configuration.ipWithHeader = "$bucket.$OSS_HOST"
        val credentialProvider = OSSAuthCredentialsProvider(AppPaths.baseUrl + STS_PATH)
        // The application context is used when there is one, so the client holds no reference to a
        // short-lived activity context.
        return OSSClient(context.applicationContext ?: context, AppPaths.resolve(OSS_ENDPOINT), credentialProvider, configuration)
    }

    /**
     * 上传文件, 失败时抛出异常
     */
    @JvmStatic
    @Throws(ServiceException::class, ClientException::class)
    fun upload(bucket: String, objectName: String, file: File) {
        uploadObject(bucket, objectName, file)
    }

    /**
     * 上传文件, 文件不存在时抛出 IOException
     */
    @JvmStatic
    @Throws(ServiceException::class, ClientException::class, IOException::class)
    fun uploadFile(bucket: String, fileName: String, file: File) {
        if (!file.isFile) {
            // A missing path and a directory both fail here, before any network call.
            throw FileNotFoundException(file.absolutePath)
        }
        uploadObject(bucket, fileName, file)
    }

    /**
     * 以一个对象上传文件。bucket 可以写成 "存储空间/目录", 目录加在对象名前。
     */
    @JvmStatic
    @Throws(ServiceException::class, ClientException::class)
    fun uploadObject(bucket: String, fileName: String, file: File) {
        val slash = bucket.indexOf('/')
        val bucketName = if (slash < 0) bucket else bucket.substring(0, slash)
        // Example: bucket "media/logs/" with file "a.txt" gives slash 5, bucketName "media", and a
        // folder "logs" after the trailing slash is trimmed, so objectKey is "logs/a.txt". Plain
        // "media" keeps the key as "a.txt".
        val objectKey = if (slash < 0) fileName else bucket.substring(slash + 1).trimEnd('/') + "/" + fileName
        // putObject is the SDK's synchronous call, so it runs on the calling thread and reports
        // failure by throwing.
        createClient(RootApplication.getInstance(), bucketName)
            .putObject(PutObjectRequest(bucketName, objectKey, file.absolutePath))
    }
}
