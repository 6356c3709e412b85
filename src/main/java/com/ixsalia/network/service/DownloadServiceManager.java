/*
 * Clears leftover APK download state by resetting ApkDownloader.
 */
package com.ixsalia.network.service;

/**
 * 安装包下载服务的状态
 */
public class DownloadServiceManager {

    /**
     * 下载服务没有运行时调用, 清除上次遗留的下载状态, 以便重新检查升级并下载
     */
    public static void resetState() {
        ApkDownloader.reset();
    }
}
