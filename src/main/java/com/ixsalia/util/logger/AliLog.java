/*
 * Names where remote logs are stored. Each Project2LogStore constant pairs a log project with a
 * log store inside that project, and LqkLogHelper sends all of its entries to ANDROID_CLIENT.
 */
package com.ixsalia.util.logger;

/**
 * 远程日志的存放位置：日志项目和其中的日志库。
 */
public class AliLog {

    private AliLog() {
    }

    public enum Project2LogStore {
        /** 安卓收银端日志 */
        ANDROID_CLIENT("pos-client-log", "android-client");

        public final String project;
        public final String logStore;

        Project2LogStore(String project, String logStore) {
            this.project = project;
            this.logStore = logStore;
        }
    }
}
