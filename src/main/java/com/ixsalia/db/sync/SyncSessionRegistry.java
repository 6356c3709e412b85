/*
 * Stores one sync-success callback per owner class, in insertion order, and calls all of them when
 * notifySyncSucceeded runs. register and unregister lock the instance. notifySyncSucceeded copies
 * the callbacks under the same lock and calls them outside it. A callback can therefore register
 * or unregister without hitting ConcurrentModificationException, and such a change takes effect
 * from the next notification.
 */
package com.ixsalia.db.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步成功回调的登记处：每个界面（按类）登记一个回调，同步会话成功结束时由同步方调用
 * {@link #notifySyncSucceeded()} 通知所有已登记的回调。
 */
public final class SyncSessionRegistry {
    public static final SyncSessionRegistry instance = new SyncSessionRegistry();

    private final Map<Class<?>, SyncSuccessCallback> callbacks = new LinkedHashMap<>();

    private SyncSessionRegistry() {
    }

    /**
     * 登记回调，同一个 owner 再次登记时替换原来的回调
     */
    public synchronized void register(SyncSuccessCallback callback, Class<?> owner) {
        // With LinkedHashMap, replacing an owner's callback keeps that owner's original place in
        // the notification order.
        callbacks.put(owner, callback);
    }

    public synchronized void unregister(Class<?> owner) {
        callbacks.remove(owner);
    }

    /**
     * 通知所有已登记的回调：同步已成功
     */
    public void notifySyncSucceeded() {
        List<SyncSuccessCallback> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks.values());
        }
        for (SyncSuccessCallback callback : targets) {
            callback.onSyncSuccess();
        }
    }
}
