/*
 * Singleton that follows print jobs as their status changes. A job that is not yet completed is
 * kept in an insertion-ordered active set. A completed job is removed from that set, and its
 * status is stored under its printer's identifier, overwriting that printer's previous result. One
 * optional listener is called on the main thread after each update, and every public tracking
 * method routes to track.
 */
package com.ixsalia.print.monitor;

import android.util.Log;

import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.util.PrintTableUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 跟踪打印任务：记录未结束的任务和每台打印机最近一次任务的结果。
 */
public class PrintMonitor2 {
    private static final String TAG = "PrintMonitor2";
    private static final PrintMonitor2 INSTANCE = new PrintMonitor2();

    private final Set<PrintJob> activeJobs = new LinkedHashSet<>();
    // 打印机标识 -> 最近一次结束的任务状态（4 成功，5 失败）
    private final Map<String, Integer> lastResults = new HashMap<>();
    /**
     * Volatile so a listener set on one thread is seen by the tracking thread without locking.
     */
    private volatile Listener listener;

    private PrintMonitor2() {
    }

    public static PrintMonitor2 getInstance() {
        return INSTANCE;
    }

    /**
     * 任务状态变化时调用；结束的任务移出跟踪，并记下这台打印机的结果。
     */
    public void track(PrintJob job) {
        synchronized (this) {
            if (job.isCompleted()) {
                activeJobs.remove(job);
                // Keyed by identifier, so two PrinterInfo objects for the same device share one
                // result, while a changed address starts a new key.
                lastResults.put(job.getPrinterInfo().getIdentifier(), job.getStatus());
                if (job.getStatus() == PrintJob.STATUS_FAILED) {
                    Log.w(TAG, "print failed: " + job, job.getError());
                }
            } else {
                activeJobs.add(job);
            }
        }
        // Checked before posting to avoid an empty post, and read again inside the post because it
        // may have been cleared in the meantime.
        if (listener == null) {
            return;
        }
        // 监听者多半要刷新界面，切到主线程回调
        PrintTableUtil.runOnMainThread(() -> {
            Listener current = listener;
            if (current != null) {
                current.onJobUpdated(job);
            }
        });
    }

    /**
     * 任务结束时调用。
     */
    public void onPrintFinished(PrintJob job) {
        track(job);
    }

    public void addJob(PrintJob job) {
        track(job);
    }

    public void onJobUpdated(PrintJob job) {
        track(job);
    }

    public void update(PrintJob job) {
        track(job);
    }

    public void register(PrintJob job) {
        track(job);
    }

    /**
     * 只保留一个监听，传 null 取消；在主线程上回调。
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * 被跟踪的任务状态有了变化。
         */
        void onJobUpdated(PrintJob job);
    }
}
