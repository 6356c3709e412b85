/*
 * Sends remote log entries through AliLogUtils to the ANDROID_CLIENT project and log store. The
 * structured log turns a LogMessage into JSON, adds the result type name and sends it under the
 * lower-cased topic name. The plain log sends caller text under a caller topic and can also print
 * it locally. init records the current shop, account and device as the source of later entries.
 */
package com.ixsalia.util.logger;

import com.ixsalia.util.AliLogUtils;
import com.ixsalia.util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程日志：每条带上结果类型和主题，经 {@link AliLogUtils} 记下，随操作日志上传。
 */
public class LqkLogHelper {

    /** 结果类型 */
    public enum LogResultType {
        SUCCESS, FAILURE, UNKNOWN
    }

    /** 日志主题 */
    public enum LogTopicType {
        /** 网络请求 */
        NETWORK,
        /** 程序或数据异常 */
        CRASH,
        /** 业务数据 */
        BUSINESS
    }

    private LqkLogHelper() {
    }

    /** 记下当前店铺、账号和设备，作为之后日志的来源 */
    public static void init() {
        AliLogUtils.init();
    }

    public static void log(LogMessage message, LogResultType resultType, LogTopicType topicType) {
        try {
            JSONObject content = message.toJson();
            // Example: FAILURE with the topic NETWORK sends the message JSON plus
            // "result":"FAILURE" under the topic network.
            content.put("result", resultType.name());
            send(topicType.name().toLowerCase(), content.toString());
        } catch (JSONException e) {
            AppLog.print("LqkLogHelper: " + e);
        }
    }

    /**
     * @param important 为 true 时同时打印到 logcat
     */
    public static void log(String content, String topic, boolean important) {
        if (important) {
            AppLog.log(topic, content);
        }
        send(topic, content);
    }

    private static void send(String topic, String content) {
        AliLogUtils.sendLog(AliLog.Project2LogStore.ANDROID_CLIENT, topic, content);
    }
}
