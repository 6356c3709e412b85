/*
 * Records one login attempt as a series of log entries. All entries share a random session id, and
 * each carries the wall-clock time and the milliseconds since the session was created. create()
 * trims old sessions in the repository and writes the start entry. While the session is active,
 * start, finish, their detailed forms and trace each append one entry. success or fail writes the
 * result entry and deactivates the session. The mutators are synchronized, and they maintain the
 * stage set and current stage that hasStage and getCurrentStage report.
 */
package com.ixsalia.db.loginlog;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * 一次登录的过程记录。每个环节的开始、结束都写入登录日志，记录中带有距登录开始的时间。
 * 调用 {@link #success(String)} 或 {@link #fail(String, String)} 之后不再记录。
 */
public class LoginTraceSession {
    public static final String EVENT_START = "LOGIN_START";
    public static final String EVENT_SUCCESS = "LOGIN_SUCCESS";
    public static final String EVENT_FAILED = "LOGIN_FAILED";

    private final String sessionId;
    private final long startTime;
    /**
     * Holds every flow and flow-stage name passed to start, finish or their detailed forms. trace
     * and the result calls add nothing, so hasStage only sees those names.
     */
    private final Set<String> stages = new HashSet<>();
    /**
     * Empty until the first start call. finish never changes it, while fail overwrites it with the
     * failing stage.
     */
    private String currentStage = "";
    private boolean active = true;

    private LoginTraceSession() {
        sessionId = UUID.randomUUID().toString();
        startTime = System.currentTimeMillis();
    }

    /**
     * 开始一次登录并记下开始信息
     */
    public static LoginTraceSession create(String startContent) {
        LoginTraceSession session = new LoginTraceSession();
        LoginLogRepository.trimOldSessions();
        // Elapsed time on the start entry is near zero, because startTime was taken in the
        // constructor just before.
        session.record(EVENT_START, "START", 0, startContent);
        return session;
    }

    /**
     * 开始一个环节，它成为当前环节
     */
    public synchronized void start(String flow, String stage, int state, String message) {
        if (!active) {
            return;
        }
        currentStage = flow;
        stages.add(flow);
        record(flow, stage, state, message);
    }

    /**
     * 开始一个环节，当前环节记为 flowStage（例如登录后的初始化都算作 LOGIN_INITIALIZATION）
     */
    public synchronized void startStageDetailed(String flow, String flowStage, String stage, int state, String message) {
        if (!active) {
            return;
        }
        currentStage = flowStage;
        stages.add(flow);
        stages.add(flowStage);
        record(flow, stage, state, message);
    }

    public synchronized void finish(String flow, String stage, int state, String message) {
        if (!active) {
            return;
        }
        stages.add(flow);
        record(flow, stage, state, message);
    }

    public synchronized void finishStageDetailed(String flow, String flowStage, String stage, int state, String message) {
        if (!active) {
            return;
        }
        stages.add(flow);
        stages.add(flowStage);
        record(flow, stage, state, message);
    }

    /**
     * 记一条不改变当前环节的记录，例如警告
     */
    public synchronized void trace(String flow, String stage, int state, String message) {
        if (!active) {
            return;
        }
        record(flow, stage, state, message);
    }

    public synchronized void success(String content) {
        if (!active) {
            return;
        }
        record(EVENT_SUCCESS, "RESULT", 1, content);
        // Once the result entry is written, every later call returns without recording, including
        // a second success or fail.
        active = false;
    }

    /**
     * 登录在 stage 环节失败
     */
    public synchronized void fail(String stage, String content) {
        if (!active) {
            return;
        }
        // The failing stage replaces the current stage, so getCurrentStage reports where the login
        // stopped. The entry itself is logged under stage RESULT.
        currentStage = stage;
        record(EVENT_FAILED, "RESULT", 3, content);
        active = false;
    }

    public synchronized String getCurrentStage() {
        return currentStage;
    }

    public synchronized boolean hasStage(String stage) {
        return stages.contains(stage);
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * 从登录开始到现在的时间，例如 "2.350s"
     */
    public String getElapsedTime() {
        return LoginLogEntry.formatElapsed(System.currentTimeMillis() - startTime);
    }

    private void record(String event, String stage, int state, String message) {
        // One timestamp serves both the absolute time and the elapsed value. For example,
        // startTime 1000 and now 3350 give 2350 ms. The repository normalizes the message before
        // it is stored.
        long now = System.currentTimeMillis();
        LoginLogRepository.insert(new LoginLogEntry(sessionId, event, stage, state,
                LoginLogRepository.normalizeMessage(message), now, now - startTime));
    }
}
