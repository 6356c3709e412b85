package com.ixsalia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;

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

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
