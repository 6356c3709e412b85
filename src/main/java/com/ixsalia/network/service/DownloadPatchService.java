/*
 * Started service that downloads one patch file from the download host into files/patch, using the
 * shared PatchDownloadStatus.task. onStartCommand checks the extras and starts the download. The
 * handler receives the task's messages on the main thread. On completion it stores the patch
 * number. Completion, failure and cancel all reset PatchDownloadStatus and stop the service.
 */
package com.ixsalia.network.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.version.PatchVersion;

import java.io.File;

/**
 * 增量补丁下载服务
 * 由 AppUpgradeManager 以 action "com.ixsalia.network.service.DownloadPatchService" 启动,
 * 参数: sFileName 补丁文件名, sFileDir 下载服务器上的目录, sVersion 补丁号, bCloseService 取消下载。
 * 补丁保存到 files/patch/ 下, 下载完成后记录补丁号 (PatchVersion), 下次检查时上报。
 */
public class DownloadPatchService extends Service {

    /**
     * Kept from the start intent so that the FINISHED message can store it.
     */
    private String patchVersion;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignores messages not tagged "download"; PROGRESS messages fall to the default
            // branch.
            if (!"download".equals(msg.obj)) {
                return;
            }
            switch (msg.what) {
                case FileDownloadTask.FINISHED:
                    PatchVersion.setPatchNo(patchVersion);
                    PatchDownloadStatus.reset();
                    stopSelf();
                    break;
                case FileDownloadTask.FAILED:
                case FileDownloadTask.MERGE_ERROR:
                    // 失败后不重试, 下次检查升级时重新下载
                    PatchDownloadStatus.reset();
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or bCloseService=true cancels instead of starting a download.
        if (intent == null || intent.getBooleanExtra("bCloseService", false)) {
            PatchDownloadStatus.reset();
            stopSelf();
            return START_NOT_STICKY;
        }
        String fileName = intent.getStringExtra("sFileName");
        String fileDir = intent.getStringExtra("sFileDir");
        patchVersion = intent.getStringExtra("sVersion");
        // Missing extras stop the service without starting a download.
        if (fileName == null || fileDir == null || patchVersion == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        File patchDir = new File(getFilesDir(), "patch");
        String directory = ApiUrls.instance.getDownloadHost() + "/" + fileDir;
        // Passing one thread fetches the file in a single request. If the task is still marked as
        // downloading, this call does nothing.
        PatchDownloadStatus.task.download(handler, directory, fileName,
                new File(patchDir, fileName).getAbsolutePath(), 1, getBaseContext());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
