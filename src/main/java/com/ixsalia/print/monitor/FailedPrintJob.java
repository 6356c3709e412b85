/*
 * Pairs a printer with the content list that failed on it, and stamps the failure time at
 * construction; the day-based cleanup compares that time with midnight.
 */
package com.ixsalia.print.monitor;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrinterInfo;

import java.util.ArrayList;

/**
 * 打印失败的任务，保留打印机和内容以便重打。
 */
public class FailedPrintJob {
    private final PrinterInfo printerInfo;
    private final ArrayList<PrintContent> contents;
    /**
     * Milliseconds since the epoch, taken when this object is built rather than when printing
     * started.
     */
    private final long failedTime;

    public FailedPrintJob(PrinterInfo printerInfo, ArrayList<PrintContent> contents) {
        this.printerInfo = printerInfo;
        this.contents = contents;
        this.failedTime = System.currentTimeMillis();
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public ArrayList<PrintContent> getContents() {
        return contents;
    }

    public long getFailedTime() {
        return failedTime;
    }
}
