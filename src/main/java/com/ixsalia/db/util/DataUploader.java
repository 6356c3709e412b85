/*
 * Wraps a JSON object with its data type and sends it through SyncClient to the application's sync
 * URL, with retry on. Callers call setContent and then upload. Content that is not a JSON object,
 * or a response that is not successful, surfaces as an IOException.
 */
package com.ixsalia.db.util;

import com.ixsalia.db.DbApplication;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * 把一份数据（JSON）提交到云端的同步地址
 */
public interface DataUploader {

    /**
     * @param content 要提交的数据（JSON 对象）
     */
    void setContent(String content);

    /**
     * 提交数据
     *
     * @throws IOException 云端没有接收
     */
    void upload() throws IOException;

    /**
     * 提交 {"data_type": 数据类型, "content": 数据}
     */
    class Impl implements DataUploader {
        /** 数据类型：4 漏传的记录 */
        private final int dataType;
        /**
         * Defaults to an empty object, so calling upload without setContent sends {"data_type": n,
         * "content": {}}.
         */
        private String content = "{}";

        public Impl(int dataType) {
            this.dataType = dataType;
        }

        @Override
        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public void upload() throws IOException {
            String params;
            try {
                JSONObject json = new JSONObject();
                json.put("data_type", dataType);
                // Parsing content here nests it as an object instead of a quoted string. Text that
                // is not a JSON object fails here and is rethrown as an IOException.
                json.put("content", new JSONObject(content));
                params = json.toString();
            } catch (JSONException e) {
                throw new IOException("bad content: " + e.getMessage(), e);
            }
            NetworkResponse3 response = SyncClient.INSTANCE.syncConvertedParams(params,
                    DbApplication.getInstance().getSyncUrl(), true);
            if (!response.isSuccess()) {
                // The message carries the response code and message so the caller can log why the
                // upload was refused.
                throw new IOException("upload failed: " + response.getCode() + " " + response.getMessage());
            }
        }
    }
}
