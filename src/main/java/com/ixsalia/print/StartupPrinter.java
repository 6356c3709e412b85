/*
 * Runs a task on an RxJava io-scheduler thread that calls PrintManager.checkConnection for every
 * printer PrintersProvider returns. The printer list is read when the task runs, not when execute
 * is called, and nothing is reported back to the caller.
 */
package com.ixsalia.print;

import android.content.Context;

import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;

import io.reactivex.schedulers.Schedulers;

/**
 * 启动时准备打印机：为每台已添加的打印机建立任务队列并试连一次，
 * 记下能否连上（USB 打印机没有权限时会在这里向系统申请）。
 */
public class StartupPrinter {
    private final Context context;

    public StartupPrinter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 在后台执行，立即返回。试连排在各打印机自己的队列里，不会和正在打印的任务抢连接。
     */
    public void execute() {
        Schedulers.io().scheduleDirect(() -> {
            for (PrinterInfo printer : PrintersProvider.getInstance(context).getPrinters()) {
                PrintManager.INSTANCE.checkConnection(printer);
            }
        });
    }
}
