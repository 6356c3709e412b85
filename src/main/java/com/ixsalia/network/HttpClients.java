/*
 * Holds the shared OkHttp clients. The API client is built once with 15 s connect and 30 s
 * read/write timeouts and DnsSettings as its resolver. The file client is derived from it on first
 * use.
 */
package com.ixsalia.network;

import com.ixsalia.setting.dns.DnsSettings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 应用共用的 OkHttp 客户端
 * 接口请求用 defaultClient, 文件上传下载用读写超时更长的 getFileClient()。
 * 域名解析走 DnsSettings (配置了自定义 DNS 时使用它)。
 */
public class HttpClients {

    /**
     * 接口请求客户端
     */
    public static final OkHttpClient defaultClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .dns(DnsSettings.INSTANCE)
            .build();

    /**
     * 同 defaultClient
     */
    public static final OkHttpClient client = defaultClient;

    private static OkHttpClient fileClient;

    /**
     * 文件传输客户端, 与 defaultClient 共用连接池
     */
    public static synchronized OkHttpClient getFileClient() {
        if (fileClient == null) {
            // newBuilder keeps defaultClient's connection pool, dispatcher and DNS, and changes
            // only the read and write timeouts, to five minutes.
            fileClient = defaultClient.newBuilder()
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .build();
        }
        return fileClient;
    }
}
