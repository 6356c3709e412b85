package com.ixsalia.util.network.util;

import androidx.annotation.NonNull;

/**
 * 异步请求的结果回调, 在请求线程上回调
 */
public interface NetworkCallback {

    /**
     * 服务器正常返回 (HTTP 2xx)
     *
     * @param body 返回的内容
     */
    void onSuccess(@NonNull String body);

    /**
     * 服务器返回了错误状态
     */
    void onFailure();

    /**
     * 请求没有完成 (网络异常等)
     */
    void onError(int errCode, @NonNull String errMessage, @NonNull Throwable exception);
}
