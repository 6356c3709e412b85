/*
 * Keeps the weshop enabled flag and shop address in private SharedPreferences and refreshes them
 * from the server. refresh must run off the main thread; it stores the server's answer, and
 * getSettings then returns it without network access. The static request method is the shared
 * read-or-save call for the server's setting groups; the info presenter uses it on the io
 * scheduler.
 */
package com.ixsalia.pos.industry.weiorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.db.entity.WeshopSettings;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 微店的开通设置, 保存在本机
 * <p>
 * refresh 表单 POST {@link ApiUrls#getWeshopSettingsUrl()} (公共参数), 返回 {"result": true,
 * "data": {"enabled": true/false, "shop_url": 微店地址}}。
 * <p>
 * 店铺信息、支付方式、营销活动各是服务器上的一组设置, 由 {@link #request(String, JSONObject)} 读取和保存。
 */
public class WeshopSettingsManager {

    private static final String PREFS = "weshop_settings";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_SHOP_URL = "shop_url";

    /**
     * Single shared instance, replaced whenever the caller's application context differs from the
     * stored one.
     */
    private static WeshopSettingsManager instance;

    private final Context context;

    private WeshopSettingsManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized WeshopSettingsManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WeshopSettingsManager(context);
        }
        return instance;
    }

    /**
     * 上次从服务器读到的设置 (没有读过时为未开通)
     */
    public WeshopSettings getSettings() {
        SharedPreferences prefs = prefs();
        // Before any successful refresh, these defaults report the shop as disabled with an empty
        // address.
        return new WeshopSettings(prefs.getBoolean(KEY_ENABLED, false), prefs.getString(KEY_SHOP_URL, ""));
    }

    /**
     * 从服务器读取设置并保存 (在后台线程调用)
     *
     * @throws IllegalStateException 请求失败
     */
    public WeshopSettings refresh() throws Exception {
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.send(requester.buildParams(new HashMap<>()), ApiUrls.getWeshopSettingsUrl(), 1);
        // On failure nothing is written, so the stored settings stay as they were.
        if (!response.isSuccess()) {
            throw new IllegalStateException(response.getMessage());
        }
        JSONObject data = new JSONObject(response.getBody()).optJSONObject("data");
        // A reply without a data object is stored as disabled with an empty address.
        boolean enabled = data != null && data.optBoolean("enabled", false);
        String shopUrl = data == null ? "" : data.optString("shop_url", "");
        // apply updates the in-memory preferences at once and writes the file in the background.
        prefs().edit().putBoolean(KEY_ENABLED, enabled).putString(KEY_SHOP_URL, shopUrl).apply();
        return new WeshopSettings(enabled, shopUrl);
    }

    /**
     * 读取 (data 为 null) 或保存一组微店设置: 表单 POST url (公共参数, 保存时加 data: 设置的 JSON),
     * 返回 {"result": true, "data": 服务器上的这组设置} 的 data (在后台线程调用)
     *
     * @throws IllegalStateException 请求失败, 内容为失败原因
     */
    public static JSONObject request(String url, JSONObject data) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // Without data, the request carries only the common parameters and reads. With data, the
        // JSON text goes in the data field and saves.
        if (data != null) {
            params.put("data", data.toString());
        }
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.send(requester.buildParams(params), url, 1);
        if (!response.isSuccess()) {
            throw new IllegalStateException(response.getMessage());
        }
        JSONObject result = new JSONObject(response.getBody()).optJSONObject("data");
        // A reply with no data object yields an empty JSONObject, never null.
        return result == null ? new JSONObject() : result;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
