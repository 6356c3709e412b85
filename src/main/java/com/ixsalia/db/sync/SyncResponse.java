/*
 * Turns the JSON body of a sync login reply into a value object. parse reads the top-level result,
 * msg_no and message into the final fields, then copies the optional data object and its nested
 * backup object into the remaining fields. Keys that are absent leave the defaults: false, 0 or an
 * empty string. The raw body is kept in body, so callers can read fields that are not parsed here.
 */
package com.ixsalia.db.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步登录的结果。服务器返回
 * {"result": true, "msg_no": 0, "message": "", "data": {"shop_id", "user_id", "user_name", "token",
 * "expire_time", "need_download", "backup": {"bucket", "object", "file"}}}；
 * 失败时 result 为 false，msg_no 为错误码（-1 手机号不存在，-2 密码错误，-3 服务器消息，-7 账户过期），
 * 账户过期时正文中带有 info 和 channel。
 */
public class SyncResponse {
    /** 服务器返回的原文 */
    public final String body;

    private final boolean success;
    private final int code;
    private final String message;
    /**
     * These fields are set only by parse; an instance made with the public constructor keeps the
     * empty and zero defaults.
     */
    private String shopId = "";
    private String userId = "";
    private String userName = "";
    private String token = "";
    private long expireTime;
    private boolean needDownload;
    private String backupBucket = "";
    private String backupObject = "";
    private String backupFile = "";

    public SyncResponse(boolean success, int code, String message, String body) {
        this.success = success;
        this.code = code;
        // A null message or body becomes an empty string, so getMessage and body never return
        // null.
        this.message = message == null ? "" : message;
        this.body = body == null ? "" : body;
    }

    /**
     * 解析服务器返回的正文
     */
    public static SyncResponse parse(String body) throws JSONException {
        // Throws JSONException when the body is not a JSON object. A reply with no result key
        // still parses, and reads as a failure with code 0.
        JSONObject json = new JSONObject(body);
        SyncResponse response = new SyncResponse(json.optBoolean("result", false), json.optInt("msg_no", 0),
                json.optString("message", ""), body);
        JSONObject data = json.optJSONObject("data");
        // If data is missing or is not an object, every account and backup field keeps its
        // default, as in a failure reply that has no data.
        if (data != null) {
            response.shopId = data.optString("shop_id", "");
            response.userId = data.optString("user_id", "");
            response.userName = data.optString("user_name", "");
            response.token = data.optString("token", "");
            // getExpireTime documents this value as milliseconds; a value that is missing or not
            // numeric gives 0.
            response.expireTime = data.optLong("expire_time", 0L);
            response.needDownload = data.optBoolean("need_download", false);
            JSONObject backup = data.optJSONObject("backup");
            if (backup != null) {
                response.backupBucket = backup.optString("bucket", "");
                response.backupObject = backup.optString("object", "");
                response.backupFile = backup.optString("file", "");
            }
        }
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * 云端有本店的数据需要下载
     */
    public boolean needDownload() {
        return needDownload;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getShopId() {
        return shopId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }

    /**
     * 店铺到期时间（毫秒），未返回时为 0
     */
    public long getExpireTime() {
        return expireTime;
    }

    public String getBackupBucket() {
        return backupBucket;
    }

    public String getBackupObject() {
        return backupObject;
    }

    public String getBackupFile() {
        return backupFile;
    }

    @Override
    public String toString() {
        // Leaves out the token, the user name and the backup fields; only the status and the ids
        // appear.
        return "SyncResponse{success=" + success + ", code=" + code + ", message=" + message
                + ", shopId=" + shopId + ", userId=" + userId + ", needDownload=" + needDownload + "}";
    }
}
