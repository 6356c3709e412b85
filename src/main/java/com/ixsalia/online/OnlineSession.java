/*
 * Turns SyncRegistry's sync and upload requests into an upload by the shared SyncSession, but only
 * while the network is connected. A sync request first starts RealTimeSync's periodic upload if it
 * is stopped, then tries the upload. An upload request only tries the upload. The class has one
 * eagerly built instance, so every listener registered through getInstance is the same object.
 */
package com.ixsalia.online;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.sync.SyncRegistry;
import com.ixsalia.main.RealTimeSync;
import com.ixsalia.sync.client.SyncSession;
import com.ixsalia.util.NetworkUtil;

/**
 * 实时同步会话
 * 联网时收到变更通知或上传请求, 立即让上传会话 (SyncSession) 提交待上传的变更;
 * 收到变更通知时开始定时补传等待队列里的订单 (RealTimeSync)。
 * 上传都在上传会话的同一个后台线程里依次进行, 同一批变更不会重复提交。
 */
public class OnlineSession implements SyncRegistry.SyncListener, SyncRegistry.UploadListener {

    private static final OnlineSession INSTANCE = new OnlineSession();

    private OnlineSession() {
    }

    public static OnlineSession getInstance() {
        return INSTANCE;
    }

    @Override
    public void onSyncRequested() {
        // 等待队列里的订单由定时上传补传 (断网时跳过, 没有失败的订单后停止)
        if (RealTimeSync.INSTANCE.isStopped()) {
            RealTimeSync.INSTANCE.startPeriodicUpload();
        }
        uploadIfConnected();
    }

    @Override
    public void onUploadRequested() {
        uploadIfConnected();
    }

    /**
     * When offline the request is dropped here, not queued.
     */
    private void uploadIfConnected() {
        if (NetworkUtil.isNetworkConnected(RootApplication.getInstance())) {
            SyncSession.getInstance().onUploadRequested();
        }
    }
}
