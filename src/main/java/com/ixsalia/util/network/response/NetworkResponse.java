/*
 * Generic pair of a ResponseStatus and a typed body. ApiClient.request builds it with a null body
 * when the request fails or when the data key is missing or null.
 */
package com.ixsalia.util.network.response;

/**
 * 接口返回的状态和正文（请求失败时正文为 null）
 */
public class NetworkResponse<T> {
    private final ResponseStatus status;
    private final T body;

    public NetworkResponse(ResponseStatus status, T body) {
        this.status = status;
        this.body = body;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public T getBody() {
        return body;
    }
}
