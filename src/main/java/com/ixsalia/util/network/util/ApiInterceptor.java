/*
 * Hook that NetworkConfigurator calls with each request's builder before the request is built. It
 * edits the builder in place, and the returned value is ignored.
 */
package com.ixsalia.util.network.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixsalia.util.network.response.InterceptResult;

import okhttp3.Request;

/**
 * 每个请求发出前调用, 可以在 builder 上补充请求头、标记等
 */
public interface ApiInterceptor {

    @Nullable
    InterceptResult intercept(@NonNull Request.Builder builder);
}
