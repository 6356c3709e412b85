/*
 * Hands each message arriving on the device channel to the cashier screen, which looks it up on
 * the server by ID.
 */
package com.ixsalia.main;

import java.lang.ref.WeakReference;

/**
 * 收到本设备的消息时，由收银界面按消息 ID 向服务器查询并显示；收银界面已关闭时忽略
 */
class ChannelMessageCallback implements ChannelMessageHolder.Callback {
    private final WeakReference<PosActivity> activityRef;

    ChannelMessageCallback(PosActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onMessage(long id, String type, String content) {
        PosActivity activity = activityRef.get();
        // A missing id extra arrives as -1 from the receiver, so it is dropped here.
        if (activity == null || activity.isFinishing() || id <= 0) {
            return;
        }
        activity.queryServerMessage(id);
    }
}
