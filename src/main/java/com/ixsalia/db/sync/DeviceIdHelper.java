/*
 * Supplies a device identifier that stays the same across calls and restarts, and keeps listeners
 * that are told when they connect or disconnect. getDeviceId caches the value in a volatile field
 * with double-checked locking. It reads a saved id first and only then falls back to ANDROID_ID or
 * a random UUID, saving whichever it picked. The listener methods share one thread-safe
 * copy-on-write set.
 */
package com.ixsalia.db.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixsalia.db.DbApplication;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 设备标识：优先用系统的 ANDROID_ID，取不到时生成一个并保存，之后一直使用同一个值
 */
public final class DeviceIdHelper {
    /**
     * Null until the first getDeviceId call; it is volatile so other threads see the fully set
     * value without taking the lock.
     */
    private static volatile String deviceId;

    private DeviceIdHelper() {
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        synchronized (DeviceIdHelper.class) {
            if (deviceId == null) {
                Context context = DbApplication.getAppContext();
                SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
                // A saved id wins over ANDROID_ID, so once saved the value is kept even if
                // ANDROID_ID later differs.
                String id = preferences.getString("device_id", "");
                if (TextUtils.isEmpty(id)) {
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if (TextUtils.isEmpty(id)) {
                        // The fallback is a random UUID with its dashes removed, leaving 32 hex
                        // characters.
                        id = UUID.randomUUID().toString().replace("-", "");
                    }
                    // apply writes in the background, but the field below already holds the id, so
                    // this process returns it even before the write lands.
                    preferences.edit().putString("device_id", id).apply();
                }
                deviceId = id;
            }
        }
        return deviceId;
    }

    /**
     * 接收本设备消息的监听：登记后由 {@link #connect} 接通，{@link #unregisterListener} 时断开
     */
    public interface SyncResultListener {
        /**
         * 接通时调用，appContext 为应用上下文
         */
        default void onConnected(Context appContext) {
        }

        /**
         * 断开时调用
         */
        default void onDisconnected(Context appContext) {
        }
    }

    private static final Set<SyncResultListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * 登记监听，重复登记只算一次
     */
    public static void register(SyncResultListener listener) {
        listeners.add(listener);
    }

    /**
     * 接通已登记的监听；没有登记过的先登记
     */
    public static void connect(SyncResultListener listener) {
        listeners.add(listener);
        // onConnected runs on every connect call, including when the listener was already
        // registered.
        listener.onConnected(DbApplication.getAppContext());
    }

    /**
     * 断开并移除监听；没有登记过的不做任何事
     */
    public static void unregisterListener(SyncResultListener listener) {
        // onDisconnected fires only when remove found the listener, so a second unregister does
        // nothing.
        if (listeners.remove(listener)) {
            listener.onDisconnected(DbApplication.getAppContext());
        }
    }
}
