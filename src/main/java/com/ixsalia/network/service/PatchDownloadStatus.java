/*
 * Holds the single patch download task and clears its leftover state when the download service is
 * idle.
 */
package com.ixsalia.network.service;

/**
 * 增量补丁下载状态
 */
public class PatchDownloadStatus {

    static final FileDownloadTask task = new FileDownloadTask("patch-download");

    /**
     * 下载服务没有运行时调用, 清除遗留的下载状态
     */
    public static void reset() {
        task.reset();
    }
}
