/*
 * Reads the cached third-party delivery settings and alerts the cashier to expired platform orders
 * with a toast and a sound. getTddConfig depends on TakeawayAccountHelper.refresh having saved the
 * settings; before that, or when none exist, it returns null.
 */
package com.ixsalia.takeaway;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.common.ToastUtil;

import org.json.JSONObject;

/**
 * 外卖平台的配置和超时订单提醒
 */
public class TakeawayManager {

    private TakeawayManager() {
    }

    /**
     * 第三方配送 (tdd) 的设置, 没有开通时为 null (随外卖账号绑定状态一起保存, 见 {@link TakeawayAccountHelper#refresh})
     */
    public static JSONObject getTddConfig(Context context) {
        String json = TakeawayAccountHelper.prefs(context).getString(TakeawayAccountHelper.KEY_TDD_CONFIG, "");
        if (json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 外卖平台有超时未处理的订单: 提示收银员并播放提示音
     *
     * @param platform "meituan" 或 "eleme"
     */
    public static void remindExpiredOrders(String platform) {
        Context context = RootApplication.getInstance();
        // Calling equals on the literal keeps a null platform safe. Null or any other value gets
        // the default platform name.
        String name = context.getString("eleme".equals(platform) ? R.string.takeaway_platform_eleme : R.string.takeaway_platform_meituan);
        RootApplication.runOnMainThread(() -> {
            ToastUtil.INSTANCE.showToast(context.getString(R.string.takeaway_expired_orders, name));
            // create returns null when the sound cannot be prepared, and then nothing plays.
            MediaPlayer player = MediaPlayer.create(context, com.ixsalia.db.R.raw.sound_new_orders);
            if (player != null) {
                // Each reminder makes its own player and releases it when playback ends, so
                // overlapping reminders never share one player.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        });
    }
}
