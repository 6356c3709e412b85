package com.ixsalia.network.service;

import android.content.Context;
import android.os.Handler;

/**
 * 安装包下载, 供 DownloadApkService 使用
 */
public class ApkDownloader {

    private static final FileDownloadTask task = new FileDownloadTask("apk-download");

    /**
     * 下载 apkDirectory/apkFileName 到 downloadPath, 进度和结果发给 handler (见 FileDownloadTask)
     */
    public static void download(Handler handler, String apkDirectory, String apkFileName, String downloadPath,
                                int threadCount, Context context) {
        task.download(handler, apkDirectory, apkFileName, downloadPath, threadCount, context);
    }

    /**
     * 结束下载状态, 之后可以重新下载
     */
    public static void reset() {
        task.reset();
    }
}
