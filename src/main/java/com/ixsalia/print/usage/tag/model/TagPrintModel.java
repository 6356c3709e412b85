/*
 * A per-application singleton that sends one PrintContent to every label-usage printer listed by
 * BarCodeTagPrintSettingStore, with a separate job for each printer.
 */
package com.ixsalia.print.usage.tag.model;

import android.content.Context;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.PrintMonitor2;

import java.util.ArrayList;

/**
 * 发给标签打印机的内容。
 */
public class TagPrintModel {
    private static TagPrintModel instance;

    private final Context context;

    private TagPrintModel(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagPrintModel getInstance(Context context) {
        // 每个 Application 一个实例（测试里每次都会新建 Application）
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TagPrintModel(context);
        }
        return instance;
    }

    /**
     * 发给每台标签打印机，任务交给 PrintMonitor2 跟踪。
     */
    public void print(PrintContent content) {
        // Wraps the content in a list because createJob takes one; the same list is passed to
        // every printer's job.
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(content);
        // With no label printers configured, nothing is sent.
        for (PrinterInfo printer : BarCodeTagPrintSettingStore.getInstance(context).getPrinters()) {
            PrintJob job = PrintManager.INSTANCE.getPrinter(printer).createJob(contents);
            // On each status change the job is handed to PrintMonitor2; the callback is set before
            // the job is queued.
            job.setStatusCallback((printJob, status) -> PrintMonitor2.getInstance().track(printJob));
            PrintManager.INSTANCE.print(job);
        }
    }
}
