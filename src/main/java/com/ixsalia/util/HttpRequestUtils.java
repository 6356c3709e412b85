/*
 * Sends form requests through ApiClient and returns the response body as text. A connectivity
 * check runs first, and both a missing network and an unsuccessful response give null, so callers
 * cannot tell the two apart. postRequest converts any value map to strings and then uses post.
 */
package com.ixsalia.util;

import android.content.Context;

import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;

/**
 * 表单参数的简单请求, 返回服务器返回的原文
 */
public class HttpRequestUtils {

    /**
     * GET, 参数拼在地址后
     *
     * @return 服务器返回的原文; 没有网络或请求失败时返回 null
     */
    public static String request(String url, Context context, HashMap<String, String> params) {
        // Uses the connected check; a network that is only available but not yet connected counts
        // as none.
        if (!NetworkUtil.isNetworkConnected(context)) {
            return null;
        }
        NetworkResponse3 response = ApiClient.INSTANCE.get(params, url, 1);
        // The body is returned only when isSuccess is true.
        return response.isSuccess() ? response.getBody() : null;
    }

    /**
     * 表单 POST
     *
     * @return 服务器返回的原文; 没有网络或请求失败时返回 null
     */
    public static String post(String url, Context context, HashMap<String, String> params) {
        if (!NetworkUtil.isNetworkConnected(context)) {
            return null;
        }
        NetworkResponse3 response = ApiClient.INSTANCE.post(params, url, 1);
        return response.isSuccess() ? response.getBody() : null;
    }

    /**
     * 同 {@link #post}, 参数值转为文字
     */
    public static String postRequest(String url, Context context, Map<String, ?> params) {
        HashMap<String, String> form = new HashMap<>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text "null" and any other object into its
            // toString.
            form.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return post(url, context, form);
    }
}
