// Stands in for Tencent X5's TbsListener (the X5 web-view SDK is not served here): the callbacks of an
// engine download and install.
package com.tencent.smtt.sdk;

public interface TbsListener {
    void onDownloadFinish(int code);

    void onInstallFinish(int code);

    void onDownloadProgress(int progress);
}
