package com.ixsalia.db.sync;

/**
 * 实时同步的结果
 */
public class OnlineSyncRespond {
    private final boolean success;
    private final int code;
    private final String message;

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

    @Override
    public String toString() {
        return "OnlineSyncRespond{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
