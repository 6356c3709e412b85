/*
 * Immutable pair of a raw NetworkResponse3 and data parsed from it, so callers keep both the
 * transport result and the parsed value.
 */
package com.ixsalia.util.network.response;

/**
 * 请求结果加上从返回内容中取出的数据
 */
public class NetworkResponse2<T> {
    private final NetworkResponse3 response;
    private final T data;

    public NetworkResponse2(NetworkResponse3 response, T data) {
        this.response = response;
        this.data = data;
    }

    public NetworkResponse3 getResponse() {
        return response;
    }

    public T getData() {
        return data;
    }
}
