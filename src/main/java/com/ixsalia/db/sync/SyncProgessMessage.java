/*
 * Holds the latest progress of one download. While it is active and has an action set, it sends an
 * in-app broadcast after each update, and receivers read the values back through the getters. The
 * fields are volatile because update and the getters can run on different threads. Status is
 * written last in update, so a reader that reads status first then sees the other fields of that
 * update or of a later one.
 */
package com.ixsalia.db.sync;

import android.content.Context;
import android.content.Intent;

/**
 * 一次下载的进度: 状态 (STATUS_START 开始, STATUS_DOWNLOADING 下载中, STATUS_MERGING 写入本地,
 * STATUS_END 结束; 结束时 resultCode 1 成功、0 失败, errorCode 为失败的原因) 和提示文字。
 * 活动 (active) 且设了广播动作时, 每次更新都在应用内发出该广播, 接收方再来读取进度;
 * 不再活动时回到 STATUS_IDLE, 之后才收到的广播读到的是 STATUS_IDLE。
 */
public class SyncProgessMessage {
    public static final int STATUS_START = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_MERGING = 2;
    public static final int STATUS_END = 3;
    /** 还没有开始 */
    public static final int STATUS_IDLE = 4;

    private final Context context;
    private volatile boolean active;
    private volatile String broadcastAction;
    private volatile int status = STATUS_IDLE;
    private volatile int resultCode;
    private volatile int errorCode;
    private volatile String message = "";

    public SyncProgessMessage(Context context) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            // Leaving the active state only resets status; resultCode, errorCode and message keep
            // their values from the last update.
            status = STATUS_IDLE;
        }
    }

    public void setBroadcastAction(String broadcastAction) {
        this.broadcastAction = broadcastAction;
    }

    public int getStatus() {
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 更新进度, 活动时发出广播
     */
    public void update(int status, int resultCode, int errorCode, String message) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
        this.message = message;
        this.status = status;
        if (active && broadcastAction != null) {
            // setPackage limits the broadcast to this app. The intent carries no data, so
            // receivers must call the getters, which by then may show a later update or
            // STATUS_IDLE.
            context.sendBroadcast(new Intent(broadcastAction).setPackage(context.getPackageName()));
        }
    }
}
