package com.ixsalia.main;

/**
 * x5内核加载回调
 */
public interface X5InitCallback {

    /**
     * 加载完成(或无需加载、超时)
     */
    void loadSuccess();

    /**
     * 内核下载进度, 0 ~ 100
     */
    void onDownloadProgress(int downloadProgress);
}
