package com.ixsalia.network.service;

import android.content.Context;
import android.os.Handler;

/**
 * 系统升级包(OTA)下载, 供 DownloadOtaService 使用
 */
public class OtaDownloader {

    private static final FileDownloadTask task = new FileDownloadTask("ota-download");

    /**
     * 下载 otaDirectory/otaFileName 到 downloadPath, 进度和结果发给 handler (见 FileDownloadTask)
     */
    public static void download(Handler handler, String otaDirectory, String otaFileName, String downloadPath,
                                int threadCount, Context context) {
        task.download(handler, otaDirectory, otaFileName, downloadPath, threadCount, context);
    }

    /**
     * 结束下载状态, 之后可以重新下载
     */
    public static void reset() {
        task.reset();
    }
}
