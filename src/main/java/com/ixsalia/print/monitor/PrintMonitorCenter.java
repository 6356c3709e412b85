/*
 * A process-wide singleton that passes every print-job update on by calling track with the same
 * job on PrintMonitor2's own singleton.
 */
package com.ixsalia.print.monitor;

import com.ixsalia.print.model.PrintJob;

/**
 * 打印任务的状态变化都交给 PrintMonitor2 跟踪。
 */
public class PrintMonitorCenter {
    private static final PrintMonitorCenter INSTANCE = new PrintMonitorCenter();

    private PrintMonitorCenter() {
    }

    public static PrintMonitorCenter getInstance() {
        return INSTANCE;
    }

    public void onJobUpdated(PrintJob job) {
        PrintMonitor2.getInstance().track(job);
    }
}
