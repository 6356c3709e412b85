/*
 * Holds the outcome of a live sync call and parses it from a server JSON reply. fromJson accepts
 * either pair of field names, and the constructor turns a null message into empty.
 */
package com.ixsalia.db.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时同步的结果
 */
public class OnlineSyncRespond {
    public final boolean success;
    public final int code;
    public final String message;

    /**
     * @param code 服务器返回的 msg_no，网络异常时为 HTTP 状态码或 0
     */
    public OnlineSyncRespond(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message == null ? "" : message;
    }

    public boolean isSuccess() {
        return success;
    }


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * 从 JSON 还原：{"success"（或 "result"）, "code"（或 "msg_no"）, "message"}
     *
     * @throws JSONException 不是 JSON 对象
     */
    public static OnlineSyncRespond fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // 'success' wins when both keys exist, and with neither present success is false;
        // {"result":true,"msg_no":5} gives success true and code 5, while a missing code gives 0.
        boolean success = object.has("success") ? object.optBoolean("success") : object.optBoolean("result");
        int code = object.has("code") ? object.optInt("code") : object.optInt("msg_no");
        // A missing message becomes an empty string.
        return new OnlineSyncRespond(success, code, object.optString("message", ""));
    }

    @Override
    public String toString() {
        return "OnlineSyncRespond{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
