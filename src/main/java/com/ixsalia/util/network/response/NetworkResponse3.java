package com.ixsalia.util.network.response;

import androidx.annotation.NonNull;

/**
 * 网络请求结果
 * <p>
 * success: 请求成功 (HTTP 2xx, 或调用方自行判定)
 * code: HTTP 状态码, 网络异常时为 0, 也可以是服务端返回的 msg_no
 * message: 成功时为服务端返回的原文, 失败时为错误说明
 * getBody / getData / getContent 都返回这段文本, 各处调用方叫法不同
 */
public class NetworkResponse3 {
    private final boolean success;
    private final int code;
    private final String message;

    public NetworkResponse3(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message == null ? "" : message;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 与 isSuccess 相同
     */
    public boolean getResult() {
        return success;
    }

    public int getCode() {
        return code;
    }

    /**
     * 与 getCode 相同
     */
    public int getStatus() {
        return code;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public String getBody() {
        return message;
    }

    @NonNull
    public String getData() {
        return message;
    }

    @NonNull
    public String getContent() {
        return message;
    }

    /**
     * 请求成功且带回了内容
     */
    public boolean hasData() {
        return success && !message.trim().isEmpty();
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkResponse3{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
