package com.ixsalia.util.network.response;

/**
 * 请求拦截器(ApiInterceptor / RequestInterceptor)的处理结果。
 * 拦截器只在 Request.Builder 上补充请求头和线路标记, 不替代网络请求, 所以返回 null;
 * 本类只作为拦截方法的返回类型。
 */
public final class InterceptResult {

    private InterceptResult() {
    }
}
