/*
 * Callbacks that say which failed print job was added to the list or removed from it.
 */
package com.ixsalia.print.monitor;

/**
 * 失败厨打任务列表的变化。
 */
public interface PrintMonitorListener {
    void onJobAdded(FailedPrintJob job);

    void onJobRemoved(FailedPrintJob job);
}
