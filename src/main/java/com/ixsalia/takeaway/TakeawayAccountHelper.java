/*
 * Fetches and caches which delivery-platform account the shop has bound, plus the third-party
 * delivery settings that come in the same answer. refresh runs on a background thread, posts only
 * the common request parameters, and saves both results in one preferences edit. getBoundAccount
 * and TakeawayManager.getTddConfig read them back, and an empty stored string stands for unbound
 * or no settings.
 */
package com.ixsalia.takeaway;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 外卖平台账号的绑定状态
 * <p>
 * refresh 表单 POST {@link ApiUrls#getTakeawayAccountUrl()} (公共参数), 返回 {"result": true,
 * "data": {"bound": true/false, "platform": "meituan"/"eleme", "account": 平台门店名称,
 * "tdd": 第三方配送设置或 null}}, 结果保存在本机。
 */
public class TakeawayAccountHelper {

    private static final String PREFS = "takeaway";
    private static final String KEY_ACCOUNT = "bound_account";
    /**
     * Package-private so TakeawayManager can read the delivery settings from the same file.
     */
    static final String KEY_TDD_CONFIG = "tdd_config";

    private TakeawayAccountHelper() {
    }

    /**
     * 已绑定的外卖平台账号 (platform、account), 没有绑定时为 null
     */
    public static JSONObject getBoundAccount(Context context) {
        String json = prefs(context).getString(KEY_ACCOUNT, "");
        // Empty means unbound or never refreshed. An unreadable stored value is also treated as
        // unbound.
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
     * 从服务器读取绑定状态并保存 (在后台线程调用)
     *
     * @return 已绑定的账号, 没有绑定时为 null
     * @throws IllegalStateException 请求失败
     */
    public static JSONObject refresh(Context context) throws Exception {
        NetworkRequester requester = new NetworkRequester();
        // An empty map is passed, so only the common parameters go out.
        NetworkResponse3 response = requester.send(requester.buildParams(new HashMap<>()), ApiUrls.getTakeawayAccountUrl(), 1);
        if (!response.isSuccess()) {
            throw new IllegalStateException(response.getMessage());
        }
        JSONObject data = new JSONObject(response.getBody()).optJSONObject("data");
        JSONObject account = null;
        // Platform and account are kept only when bound is true. If bound is false or missing, the
        // stored account is cleared even when those fields are present.
        if (data != null && data.optBoolean("bound", false)) {
            account = new JSONObject()
                    .put("platform", data.optString("platform"))
                    .put("account", data.optString("account"));
        }
        // When there is no data object, both the account and the delivery settings are cleared.
        JSONObject tdd = data == null ? null : data.optJSONObject("tdd");
        // Both keys are written in one edit, so readers see them change together.
        prefs(context).edit()
                .putString(KEY_ACCOUNT, account == null ? "" : account.toString())
                .putString(KEY_TDD_CONFIG, tdd == null ? "" : tdd.toString())
                .apply();
        // This is the same object that getBoundAccount would rebuild from the saved string.
        return account;
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
