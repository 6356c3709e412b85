/*
 * Reports each UI action twice. It goes to MobclickAgent under one fixed event ID with the action
 * as label. It also goes to TrackManager as a record whose JSON properties carry the action and
 * the calling screen's class name.
 */
package com.ixsalia.db.constants;

import android.content.Context;

import com.ixsalia.track.TrackManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面操作的统计事件：发给统计服务，并记入本地埋点文件
 */
public final class EventTracker {
    /** 统计服务中收银界面操作的事件 ID，操作名作为标签 */
    public static final String EVENT_POS_ACTION = "pos_action";

    private EventTracker() {
    }

    /**
     * 记录一次操作
     *
     * @param action 操作名，如 "开钱箱"
     */
    public static void onEvent(Context context, String action) {
        MobclickAgent.onEvent(context, EVENT_POS_ACTION, action);
        JSONObject properties = new JSONObject();
        try {
            properties.put("action", action);
            // The page is the simple class name of the passed context, so an activity class
            // PayActivity gives "PayActivity"; a null context gives an empty string.
            properties.put("page", context == null ? "" : context.getClass().getSimpleName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TrackManager.INSTANCE.track(EVENT_POS_ACTION, properties);
    }

    /**
     * 同 {@link #onEvent(Context, String)}
     */
    public static void track(Context context, String action) {
        onEvent(context, action);
    }

    /**
     * 同 {@link #onEvent(Context, String)}
     */
    public static void trackEvent(Context context, String action) {
        onEvent(context, action);
    }
}
