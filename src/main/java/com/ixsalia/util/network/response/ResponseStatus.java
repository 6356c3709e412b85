/*
 * Immutable server status from a JSON envelope: success from result, code from msg_no, and the
 * message text. ApiClient.request also builds one for a failed transport, and then the code is the
 * HTTP status or 0.
 */
package com.ixsalia.util.network.response;

/**
 * 接口返回的状态：是否成功（result）、编号（msg_no）和说明（message）
 */
public class ResponseStatus {
    private final boolean success;
    private final int code;
    private final String message;

    public ResponseStatus(boolean success, int code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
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
}
