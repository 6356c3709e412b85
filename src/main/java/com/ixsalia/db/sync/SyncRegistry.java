/*
 * Keeps four static listener lists: local and online, for sync and for upload. Each list is a
 * CopyOnWriteArrayList, so code can register and notify from any thread without locking, and each
 * loop walks a snapshot. notifySyncRequested calls the local sync listeners first and then the
 * online ones. notifyUploadRequested calls only the one upload list its flag picks. There is no
 * way to remove a listener, so every registered listener stays referenced by these static lists
 * for the life of the process.
 */
package com.ixsalia.db.sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 数据同步的监听者登记处。本地数据变更后通知同步监听者，需要立即上传时通知上传监听者；
 * 本地同步会话和实时（联网）同步会话各自登记。
 */
public final class SyncRegistry {

    /**
     * 本地数据有了待同步的变更
     */
    public interface SyncListener {
        void onSyncRequested();
    }

    /**
     * 需要立即上传待同步的数据
     */
    public interface UploadListener {
        void onUploadRequested();
    }

    private static final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();
    private static final List<UploadListener> uploadListeners = new CopyOnWriteArrayList<>();
    private static final List<SyncListener> onlineListeners = new CopyOnWriteArrayList<>();
    private static final List<UploadListener> onlineUploadListeners = new CopyOnWriteArrayList<>();

    private SyncRegistry() {
    }

    public static void registerSyncListener(SyncListener listener) {
        addOnce(syncListeners, listener);
    }

    public static void registerUploadListener(UploadListener listener) {
        addOnce(uploadListeners, listener);
    }

    public static void registerOnlineListener(SyncListener listener) {
        addOnce(onlineListeners, listener);
    }

    public static void registerOnlineUploadListener(UploadListener listener) {
        addOnce(onlineUploadListeners, listener);
    }

    /**
     * 通知本地和实时同步监听者：有新的变更
     */
    public static void notifySyncRequested() {
        for (SyncListener listener : syncListeners) {
            listener.onSyncRequested();
        }
        for (SyncListener listener : onlineListeners) {
            listener.onSyncRequested();
        }
    }

    /**
     * 通知上传监听者立即上传
     *
     * @param online true 通知实时同步的监听者，false 通知本地同步的监听者
     */
    public static void notifyUploadRequested(boolean online) {
        // For example, UploadStateHelper.refresh passes false, so only listeners added through
        // registerUploadListener are called.
        for (UploadListener listener : online ? onlineUploadListeners : uploadListeners) {
            listener.onUploadRequested();
        }
    }

    private static <T> void addOnce(List<T> listeners, T listener) {
        // Null is ignored, and a listener already in the list (by equals) is not added again, so
        // registering the same listener twice still calls it once per notification.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
