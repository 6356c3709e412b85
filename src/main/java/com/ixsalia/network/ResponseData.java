package com.ixsalia.network;

/**
 * 接口返回的原文 (由 {@link ResponseConverter} 填入), 调用方自己解析
 */
public class ResponseData {

    private final String content;

    public ResponseData(String content) {
        this.content = content;
    }

    /**
     * 服务器返回的原文
     */
    public String getContent() {
        return content;
    }
}
