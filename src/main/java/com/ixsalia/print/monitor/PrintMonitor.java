/*
 * Bounded, thread-safe list of failed print jobs with change listeners. Each change is made under
 * the object's lock. Listeners are told afterwards, outside the lock, by posting to the main
 * thread, so a callback may run after the list has changed again. Readers get copies rather than
 * the live list.
 */
package com.ixsalia.print.monitor;

import com.ixsalia.print.util.PrintTableUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 打印失败的厨打任务：收银界面据此提示数量，失败任务对话框据此重打或删除。
 * 列表的增减在主线程上告知监听者。最多保留 MAX_JOBS 条，超出时丢掉最早的。
 */
public class PrintMonitor {
    private static final int MAX_JOBS = 100;

    private final List<FailedPrintJob> failedJobs = new ArrayList<>();
    /**
     * Copy-on-write so listeners can be added or removed while a notification loop is iterating.
     */
    private final List<PrintMonitorListener> listeners = new CopyOnWriteArrayList<>();

    PrintMonitor() {
    }

    public void addListener(PrintMonitorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PrintMonitorListener listener) {
        listeners.remove(listener);
    }

    /**
     * 只留这一个监听者；null 去掉全部。
     */
    public void setObserver(PrintMonitorListener listener) {
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized int getFailedJobCount() {
        return failedJobs.size();
    }

    public synchronized List<FailedPrintJob> getFailedJobs() {
        // Returns a copy so callers can iterate or modify it while the monitor keeps changing.
        return new ArrayList<>(failedJobs);
    }

    public void add(FailedPrintJob job) {
        List<FailedPrintJob> dropped = new ArrayList<>();
        synchronized (this) {
            failedJobs.add(job);
            // The oldest entry sits at index 0. Adding the 101st job drops the first one, and that
            // removal is reported before the new job is reported as added.
            while (failedJobs.size() > MAX_JOBS) {
                dropped.add(failedJobs.remove(0));
            }
        }
        for (FailedPrintJob old : dropped) {
            notifyRemoved(old);
        }
        notifyAdded(job);
    }

    public void remove(FailedPrintJob job) {
        boolean removed;
        synchronized (this) {
            // FailedPrintJob does not override equals, so only the very same object is removed.
            removed = failedJobs.remove(job);
        }
        if (removed) {
            notifyRemoved(job);
        }
    }

    /**
     * 去掉 time（毫秒）之前失败的任务。
     */
    public void removeBefore(long time) {
        List<FailedPrintJob> removed = new ArrayList<>();
        synchronized (this) {
            for (FailedPrintJob job : failedJobs) {
                if (job.getFailedTime() < time) {
                    removed.add(job);
                }
            }
            failedJobs.removeAll(removed);
        }
        for (FailedPrintJob job : removed) {
            notifyRemoved(job);
        }
    }

    public void clear() {
        // Every failure time is below Long.MAX_VALUE, so this removes all jobs and reports each
        // removal.
        removeBefore(Long.MAX_VALUE);
    }

    private void notifyAdded(FailedPrintJob job) {
        PrintTableUtil.runOnMainThread(() -> {
            for (PrintMonitorListener listener : listeners) {
                listener.onJobAdded(job);
            }
        });
    }

    private void notifyRemoved(FailedPrintJob job) {
        PrintTableUtil.runOnMainThread(() -> {
            for (PrintMonitorListener listener : listeners) {
                listener.onJobRemoved(job);
            }
        });
    }
}
