/*
 * Answers connectivity questions through ConnectivityManager's active NetworkInfo. It also builds
 * query URLs, checks IPv4 text, and sends shop form requests through NetworkRequester.
 * isNetworkConnected needs an actual connection, while isNetworkAvailable accepts one that is
 * still being set up. A null context or a missing manager counts as no network in both checks.
 */
package com.ixsalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

import com.ixsalia.db.prefs.IxsaliaPreferenceManager;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * 有网络且已连上
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 与 isNetworkConnected 相同
     */
    public static boolean isConnected(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * 地址后接上 JSON 对象的各项作为查询参数（值按 URL 编码），如 url?shop_id=1&language=en
     */
    public static String buildUrlWithParams(String url, JSONObject params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Each key's value is turned into text by optString, and appendQueryParameter URL-encodes
        // both key and value.
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.appendQueryParameter(key, params.optString(key));
        }
        return builder.build().toString();
    }

    /**
     * 有可用的网络 (可能正在连接)
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * 写法是 IPv4 地址：四段 1 到 3 位数字，用点隔开
     */
    public static boolean isIpFormatValid(String ip) {
        return ip != null && ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /**
     * 合法的 IPv4 地址：写法正确且每段在 0 到 255 之间
     */
    public static boolean isValidIp(String ip) {
        if (!isIpFormatValid(ip)) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * 能否使用网络传输服务（下载交易、常规数据和商品图片）：需要连上网络
     */
    public static boolean isNetworkServiceEnabled(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * 本店的表单请求：账号等公共参数（见 NetworkRequester.buildParams）、params、店铺 id（shop_id）和 JSON 数据（data）
     *
     * @return 服务器返回的原文；没有网络或请求失败时返回 null
     */
    public static String request(IxsaliaPreferenceManager preferenceManager, String shopId, HashMap<String, String> params,
                                 String url, JSONObject data, Context context) {
        if (!isNetworkConnected(context)) {
            return null;
        }
        NetworkRequester requester = new NetworkRequester();
        Map<String, String> form = requester.buildParams(params);
        // shop_id and data are put after the common parameters, so they replace any entries with
        // the same keys in params.
        form.put("shop_id", shopId);
        // data must not be null; its compact JSON text is sent as one form field.
        form.put("data", data.toString());
        NetworkResponse3 response = requester.request(form, url, 1);
        // Both an unsuccessful response and, above, a missing connection give null.
        return response.isSuccess() ? response.getBody() : null;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context gives no NetworkInfo, so both connectivity checks answer false.
        if (context == null) {
            return null;
        }
        // Goes through the application context to get the system service rather than the caller's.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
