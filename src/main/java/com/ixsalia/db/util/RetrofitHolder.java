/*
 * Two mutable static Retrofit slots that stay null until assigned; nothing in this class assigns
 * them.
 */
package com.ixsalia.db.util;

import retrofit2.Retrofit;

/**
 * 应用启动时建立的 Retrofit 实例：普通接口和文件下载各一个
 */
public final class RetrofitHolder {
    public static Retrofit retrofit;
    public static Retrofit fileRetrofit;

    private RetrofitHolder() {
    }
}
