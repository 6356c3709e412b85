/*
 * Clears leftover OTA download state through OtaDownloader's shared download task.
 */
package com.ixsalia.network.service;

/**
 * 系统升级包下载状态
 */
public class OtaDownloadStatus {

    /**
     * 下载服务没有运行时调用, 清除遗留的下载状态
     */
    public static void reset() {
        OtaDownloader.reset();
    }
}
