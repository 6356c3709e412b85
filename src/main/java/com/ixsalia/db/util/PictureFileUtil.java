/*
 * Turns a picture URL back into an object-storage bucket and key, then downloads that object to
 * the given file with OssClient. The bucket is the host's first label, or OssClient.BUCKET when
 * the host is made only of digits and dots. The key is the path with its leading slashes removed.
 */
package com.ixsalia.db.util;

import android.net.Uri;
import android.text.TextUtils;

import com.ixsalia.db.DbApplication;

import java.io.File;

import cloud.storage.oss.OssClient;

/**
 * 商品图片：上传时存进对象存储，地址为 http://存储空间.主机/对象名（存储服务器为 IP 地址时为 http://IP/对象名）；
 * 这里按地址把图片下载到本地文件
 */
public final class PictureFileUtil {

    private PictureFileUtil() {
    }

    /**
     * @return 下载成功；地址为空或不是对象存储的地址时为 false
     */
    public static boolean downloadToFile(File file, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String key = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
        // A URL with no host, or with nothing after the slashes, returns false without a network
        // call.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(key)) {
            return false;
        }
        String bucket;
        if (host.matches("[0-9.]+")) {
            // 存储服务器为 IP 地址时地址中没有存储空间：商品图片都上传在应用的存储空间里
            bucket = OssClient.BUCKET;
        } else {
            // Host x.y with path /a/b.jpg gives bucket x and key a/b.jpg. A host with no dot is
            // used whole as the bucket.
            bucket = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
        }
        return new OssClient(DbApplication.getAppContext()).download(bucket, key, file.getPath());
    }
}
