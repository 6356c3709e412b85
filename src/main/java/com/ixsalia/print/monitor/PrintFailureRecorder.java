/*
 * Process-wide holder of one in-memory PrintMonitor of failed kitchen jobs. record adds to it, and
 * refresh drops jobs that failed before local midnight. The static getMonitor gives screens that
 * same list to observe.
 */
package com.ixsalia.print.monitor;

import android.content.Context;

import java.util.Calendar;
import java.util.List;

/**
 * 记录打印失败的厨打任务，供收银界面提示数量和重打。只保存在内存中，只留当天的。
 */
public class PrintFailureRecorder {
    private static PrintFailureRecorder instance;

    private final PrintMonitor monitor = new PrintMonitor();

    private PrintFailureRecorder() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized PrintFailureRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new PrintFailureRecorder();
        }
        return instance;
    }

    /**
     * 失败任务列表，可以在上面监听增减。
     */
    public static PrintMonitor getMonitor(Context context) {
        return getInstance(context).monitor;
    }

    public void record(FailedPrintJob job) {
        monitor.add(job);
    }

    public List<FailedPrintJob> getFailedJobs() {
        return monitor.getFailedJobs();
    }

    /**
     * 换了一天时清空。
     */
    public void clearFailedJobs() {
        monitor.clear();
    }

    /**
     * 去掉今天以前失败的任务（收银界面不在前台时可能跨了天）。
     */
    public void refresh() {
        // Start of today in the default time zone. A job that failed at 23:50 the previous day is
        // older than this and is removed.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        monitor.removeBefore(today.getTimeInMillis());
    }
}
