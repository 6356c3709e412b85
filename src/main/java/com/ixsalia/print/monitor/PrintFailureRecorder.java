package com.ixsalia.print.monitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打印失败的厨打任务，供收银界面提示数量和重打。只保存在内存中，最多保留 MAX_JOBS 条，超出时丢掉最早的。
 */
public class PrintFailureRecorder {
    private static final int MAX_JOBS = 100;
    private static PrintFailureRecorder instance;

    private final List<FailedPrintJob> failedJobs = new ArrayList<>();

    private PrintFailureRecorder() {
    }

    public static synchronized PrintFailureRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new PrintFailureRecorder();
        }
        return instance;
    }

    public synchronized void record(FailedPrintJob job) {
        failedJobs.add(job);
        while (failedJobs.size() > MAX_JOBS) {
            failedJobs.remove(0);
        }
    }

    public synchronized List<FailedPrintJob> getFailedJobs() {
        return new ArrayList<>(failedJobs);
    }
}
