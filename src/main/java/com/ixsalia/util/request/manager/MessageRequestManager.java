/*
 * Process-wide holder of the message server address, three paths relative to it, and the single
 * MessageRequest. Setters store null as an empty string. The getters join each path to the server
 * URL at read time, so a new serverUrl affects all three addresses.
 */
package com.ixsalia.util.request.manager;

import androidx.annotation.NonNull;

import com.ixsalia.util.message.request.MessageRequest;

/**
 * 消息服务的地址配置
 * serverUrl 为消息服务器 (以 "/" 结尾), apiUrl / uploadUrl / queryUrl 为相对它的路径:
 * 设备登记、回执上传、拉取新消息。
 */
public class MessageRequestManager {

    private static final MessageRequestManager instance = new MessageRequestManager();
    private static final MessageRequest messageRequest = new MessageRequest();

    private volatile String serverUrl = "";
    private volatile String apiUrl = "";
    private volatile String uploadUrl = "";
    private volatile String queryUrl = "";

    public static MessageRequestManager getInstance() {
        return instance;
    }

    @NonNull
    public static MessageRequest getMessageRequest() {
        return messageRequest;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl == null ? "" : serverUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl == null ? "" : apiUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl == null ? "" : uploadUrl;
    }

    public void setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl == null ? "" : queryUrl;
    }

    /**
     * 设备登记地址
     */
    public String getApiUrl() {
        return join(apiUrl);
    }

    /**
     * 回执上传地址
     */
    public String getUploadUrl() {
        return join(uploadUrl);
    }

    /**
     * 拉取新消息地址
     */
    public String getQueryUrl() {
        return join(queryUrl);
    }

    private String join(String path) {
        // Example: server "h" and path "/poll" give "h/poll", and a path with a scheme is returned
        // as it is. An empty server gives "/poll", which NetworkConfigurator.absoluteUrl then
        // joins to its base URL.
        if (path.contains("://")) {
            return path;
        }
        String server = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
