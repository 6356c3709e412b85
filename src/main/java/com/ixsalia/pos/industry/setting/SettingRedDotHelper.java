/*
 * Keeps two string sets in private SharedPreferences: ids added as red dots, and ids already
 * confirmed. addRedDot adds an id to the first set unless it is already confirmed. hasUnconfirmed
 * checks added minus confirmed, and confirmAll moves every added id into the confirmed set. Each
 * method that touches the sets is synchronized on the class, so read-modify-write steps do not
 * interleave.
 */
package com.ixsalia.pos.industry.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.basic.RootApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * 设置里新功能的红点
 * <p>
 * 每个红点有一个编号 (例如 "100017" 短信优惠券)。addRedDot 加上红点, 用户打开设置 (MainSetting) 后
 * 红点被确认并消失, 确认过的红点不再出现。记录保存在本机。
 */
public class SettingRedDotHelper {

    private static final String PREFS = "setting_red_dot";
    private static final String KEY_ADDED = "added";
    private static final String KEY_CONFIRMED = "confirmed";

    /**
     * 红点是否已被确认
     */
    public interface ConfirmCallback {
        void onResult(boolean confirmed);
    }

    private SettingRedDotHelper() {
    }

    /**
     * Reports whether id is in the confirmed set, not whether its dot is currently showing.
     */
    public static synchronized void checkRedDot(String id, ConfirmCallback callback) {
        callback.onResult(read(KEY_CONFIRMED).contains(id));
    }

    /**
     * 加上红点 (已确认过的不再加)
     */
    public static synchronized void addRedDot(String id) {
        if (read(KEY_CONFIRMED).contains(id)) {
            return;
        }
        Set<String> added = read(KEY_ADDED);
        added.add(id);
        prefs().edit().putStringSet(KEY_ADDED, added).apply();
    }

    /**
     * 还有没确认的红点
     */
    static synchronized boolean hasUnconfirmed() {
        // Example: added {A, B} with confirmed {B} leaves {A}, so the result is true.
        Set<String> added = read(KEY_ADDED);
        added.removeAll(read(KEY_CONFIRMED));
        return !added.isEmpty();
    }

    /**
     * 确认所有红点 (打开设置时)
     */
    static synchronized void confirmAll() {
        Set<String> confirmed = read(KEY_CONFIRMED);
        confirmed.addAll(read(KEY_ADDED));
        prefs().edit().putStringSet(KEY_CONFIRMED, confirmed).putStringSet(KEY_ADDED, new HashSet<>()).apply();
    }

    /** 可修改的副本 */
    private static Set<String> read(String key) {
        // The set returned by getStringSet must not be modified, so callers get a new HashSet. A
        // missing key yields an empty set.
        return new HashSet<>(prefs().getStringSet(key, new HashSet<>()));
    }

    private static SharedPreferences prefs() {
        return RootApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
