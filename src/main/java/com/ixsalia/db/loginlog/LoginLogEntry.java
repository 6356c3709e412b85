/*
 * Immutable record of one login log row, matching the columns the repository writes and reads.
 * Besides plain getters, it formats the elapsed time for display through a package-level helper.
 */
package com.ixsalia.db.loginlog;

import java.util.Locale;

/**
 * 登录过程中的一条记录
 */
public class LoginLogEntry {
    private final String sessionId;
    private final String event;
    private final String stage;
    private final int status;
    private final String content;
    private final long timestamp;
    /**
     * Kept as raw milliseconds; getElapsed formats it on each call.
     */
    private final long elapsedMillis;

    /**
     * @param event         环节，例如 NETWORK_CHECK、LOGIN_SUCCESS
     * @param stage         环节中的步骤，例如 START、REQUEST、RESPONSE、RESULT
     * @param status        0 进行中，1 成功，2 警告，3 失败
     * @param elapsedMillis 距本次登录开始的毫秒数
     */
    public LoginLogEntry(String sessionId, String event, String stage, int status, String content,
                         long timestamp, long elapsedMillis) {
        this.sessionId = sessionId;
        this.event = event;
        this.stage = stage;
        this.status = status;
        this.content = content;
        this.timestamp = timestamp;
        this.elapsedMillis = elapsedMillis;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getEvent() {
        return event;
    }

    public String getStage() {
        return stage;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    /**
     * 距本次登录开始的时间，例如 "2.350s"
     */
    public String getElapsed() {
        return formatElapsed(elapsedMillis);
    }

    /**
     * Divides by 1000.0 to keep the fraction, and uses Locale.US so the decimal mark is always a
     * dot: 45 ms gives 0.045s and 61000 ms gives 61.000s.
     */
    static String formatElapsed(long millis) {
        return String.format(Locale.US, "%.3fs", millis / 1000.0);
    }
}
