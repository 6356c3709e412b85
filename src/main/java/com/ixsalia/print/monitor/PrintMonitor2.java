package com.ixsalia.print.monitor;

import android.util.Log;

import com.ixsalia.print.model.PrintJob;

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

    private PrintMonitor2() {
    }

    public static PrintMonitor2 getInstance() {
        return INSTANCE;
    }

    /**
     * 任务状态变化时调用；结束的任务移出跟踪，并记下这台打印机的结果。
     */
    public synchronized void track(PrintJob job) {
        if (job.isCompleted()) {
            activeJobs.remove(job);
            lastResults.put(job.getPrinterInfo().getIdentifier(), job.getStatus());
            if (job.getStatus() == PrintJob.STATUS_FAILED) {
                Log.w(TAG, "print failed: " + job, job.getError());
            }
        } else {
            activeJobs.add(job);
        }
    }

    /**
     * 任务结束时调用。
     */
    public void onPrintFinished(PrintJob job) {
        track(job);
    }

    /**
     * 还没打完的任务。
     */
    public synchronized Set<PrintJob> getActiveJobs() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(activeJobs));
    }

    /**
     * 这台打印机最近一次任务的结束状态，没有打印过为 null。
     */
    public synchronized Integer getLastResult(String printerIdentifier) {
        return lastResults.get(printerIdentifier);
    }
}
