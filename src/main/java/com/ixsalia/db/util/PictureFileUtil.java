package com.ixsalia.db.util;

import android.net.Uri;
import android.text.TextUtils;

import com.ixsalia.db.DbApplication;

import java.io.File;

import cloud.storage.oss.OssClient;

/**
 * 商品图片：上传时存进对象存储，地址为 http://存储空间.主机/对象名；这里按地址把图片下载到本地文件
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
        String key = uri.getPath();
        if (host == null || !host.contains(".") || TextUtils.isEmpty(key)) {
            return false;
        }
        String bucket = host.substring(0, host.indexOf('.'));
        return new OssClient(DbApplication.getAppContext()).download(bucket, key.replaceFirst("^/+", ""), file.getPath());
    }
}
