/*
 * Immutable content of one remote log entry: the class and method it came from, a result code and
 * a message. toJson writes the four fields under the keys class, method, code and message.
 * LqkLogHelper then adds a result key before it sends the entry.
 */
package com.ixsalia.util.logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条远程日志的内容：出处（类名、方法）、结果码和说明。
 */
public class LogMessage {
    public final String className;
    public final String method;
    public final String code;
    public final String message;

    public LogMessage(String className, String method, String code, String message) {
        this.className = className;
        this.method = method;
        this.code = code;
        this.message = message;
    }

    /**
     * org.json's put removes the key when the value is null, so a null field is left out of the
     * JSON instead of written as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", className);
        json.put("method", method);
        json.put("code", code);
        json.put("message", message);
        return json;
    }
}
