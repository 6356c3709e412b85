package com.ixsalia.network;

import androidx.annotation.NonNull;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 带账号信息的表单请求
 * <p>
 * buildParams 在业务参数前补上店铺、账号、设备等公共参数, request / send 以表单 POST 发出;
 * encodeParams 把同样的参数写成 JSON 正文, 由 request(String, ...) 发出。
 */
public class NetworkRequester {

    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * 组装请求参数: 公共参数 shop_id, username, password, version, device_id, 再加业务参数
     * (同名时业务参数优先)。Map 和集合类型的值转成 JSON 文本, 其他值转成字符串。
     */
    @NonNull
    public Map<String, String> buildParams(@NonNull Map<?, ?> params) {
        Map<String, String> result = new HashMap<>();
        result.put("shop_id", String.valueOf(RootApplication.getDbHelper().getShopId()));
        result.put("username", String.valueOf(RootApplication.getDbHelper().getUserName()));
        result.put("password", String.valueOf(RootApplication.getDbHelper().getPassword()));
        result.put("version", "1");
        result.put("device_id", DeviceIdHelper.getDeviceId());
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            result.put(String.valueOf(entry.getKey()), toText(entry.getValue()));
        }
        return result;
    }

    /**
     * 同 {@link #buildParams(Map)}
     */
    @NonNull
    public Map<String, String> packParams(@NonNull Map<String, Object> params) {
        return buildParams(params);
    }

    /**
     * 组装 JSON 正文: 公共参数和业务参数 (同 {@link #buildParams(Map)}) 写成一个 JSON 对象
     */
    @NonNull
    public String encodeParams(@NonNull Map<String, Object> params) {
        return new JSONObject(buildParams(params)).toString();
    }

    /**
     * JSON 正文 POST, 返回服务器应答 (HTTP 2xx 为成功)
     */
    @NonNull
    public NetworkResponse3 request(@NonNull String json, @NonNull String url, int retryTimes) {
        return ApiClient.INSTANCE.request(json, url, retryTimes, false);
    }

    /**
     * 同 {@link #request(String, String, int)}
     */
    @NonNull
    public NetworkResponse3 post(@NonNull String json, @NonNull String url, int retryTimes) {
        return request(json, url, retryTimes);
    }

    /**
     * 同 {@link #request(Map, String, int)}
     */
    @NonNull
    public NetworkResponse3 post(@NonNull Map<String, String> params, @NonNull String url, int retryTimes) {
        return request(params, url, retryTimes);
    }

    /** 同 {@link #encodeParams(Map)} */
    @NonNull
    public String toPostData(@NonNull Map<String, Object> params) {
        return encodeParams(params);
    }

    /** 同 {@link #request(String, String, int)} */
    @NonNull
    public NetworkResponse3 postJson(@NonNull String json, @NonNull String url, int retryTimes) {
        return request(json, url, retryTimes);
    }

    /** 同 {@link #request(Map, String, int)} */
    @NonNull
    public NetworkResponse3 postParams(@NonNull Map<String, String> params, @NonNull String url, int retryTimes) {
        return request(params, url, retryTimes);
    }

    /**
     * 表单 POST, 返回服务器应答 (HTTP 2xx 为成功)
     */
    @NonNull
    public NetworkResponse3 request(@NonNull Map<String, String> params, @NonNull String url, int retryTimes) {
        return ApiClient.INSTANCE.post(params, url, retryTimes);
    }

    /**
     * 表单 POST, 服务器应答且返回 {"result": true} 才算成功。
     * 失败时 code 为返回的 msg_no (没有时为 HTTP 状态码), message 为返回的 message (没有时为原文)。
     */
    @NonNull
    public NetworkResponse3 send(@NonNull Map<String, String> params, @NonNull String url, int retryTimes) {
        NetworkResponse3 response = request(params, url, retryTimes);
        if (!response.isSuccess()) {
            return response;
        }
        try {
            JSONObject json = new JSONObject(response.getBody());
            if (json.optBoolean("result", false)) {
                return response;
            }
            return new NetworkResponse3(false, json.optInt("msg_no", response.getCode()),
                    json.optString("message", response.getBody()));
        } catch (Exception e) {
            return new NetworkResponse3(false, response.getCode(), response.getBody());
        }
    }

    /**
     * 表名能否用于云端查询: 只允许字母、数字和下划线, 且不以数字开头
     */
    public static boolean checkTable(String tableName) {
        return tableName != null && TABLE_NAME.matcher(tableName).matches();
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        return String.valueOf(value);
    }
}
