/*
 * Runs all work for one printer on a single daemon thread, as tasks executed in submission order,
 * one job or connection check at a time. A job opens a fresh connection, writes every copy of
 * every content, then closes it. Any IOException or runtime failure marks the job failed and the
 * printer unreachable. Every connection outcome updates both the info carried by the job and the
 * current printerInfo, then reports to the listener. Content with any non-raw item goes through
 * the ESC/POS encoder in one write, and raw-only content is written item by item with its waits.
 */
package com.ixsalia.print.model;

import android.content.Context;
import android.util.Log;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.print.PrintSettingsLoader;
import com.ixsalia.print.model.connection.PrinterConnection;
import com.ixsalia.print.escpos.EscPosEncoder;
import com.ixsalia.print.model.encoder.PrintEncoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 一台打印机的任务队列。每台打印机一个工作线程，任务按提交顺序逐个连接、发送、断开。
 */
public class Printer {
    private static final String TAG = "Printer";

    /**
     * Volatile because getPrinter replaces it on the calling thread while the worker reads it.
     */
    private volatile PrinterInfo printerInfo;
    private final PrintEncoder encoder = new EscPosEncoder();
    private final ExecutorService executor;
    private final ConnectionListener connectionListener;

    Printer(PrinterInfo printerInfo, ConnectionListener connectionListener) {
        this.printerInfo = printerInfo;
        this.connectionListener = connectionListener;
        final String name = "printer-" + printerInfo.getIdentifier();
        // A single thread means jobs never overlap on the same device. A daemon thread does not
        // keep the JVM running on its own.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * 同一设备的参数（纸宽、用途等）改了之后换成新的信息，保留连接状态。
     */
    private static Context context() {
        return RootApplication.getInstance();
    }

    void update(PrinterInfo info) {
        // An identity check: the same object is left alone. A new object inherits the current
        // connected flag, so isConnected does not reset on each getPrinter.
        if (info != printerInfo) {
            info.setConnected(printerInfo.isConnected());
            printerInfo = info;
        }
    }

    /**
     * 按当前的打印设置建一个任务，还没有提交。
     */
    public PrintJob createJob(ArrayList<PrintContent> contents) {
        // Settings are loaded fresh for each job, so a change to print settings affects only jobs
        // created afterwards.
        return new PrintJob(printerInfo, contents, new PrintSettingsLoader(context()).load());
    }

    /** 只有一份内容的任务 */
    public PrintJob createJob(PrintContent content) {
        return new PrintJob(printerInfo, content, new PrintSettingsLoader(context()).load());
    }

    void enqueue(final PrintJob job) {
        // Queued is reported on the submitting thread, before the worker picks the job up.
        job.setStatus(PrintJob.STATUS_QUEUED);
        executor.execute(() -> execute(job));
    }

    /**
     * 在打印机的队列里试连一次，更新连接状态。
     */
    void checkConnection() {
        executor.execute(() -> {
            PrinterConnection connection = PrinterConnection.create(context(), printerInfo);
            try {
                // Success here means only that open returned. Nothing is written to the printer.
                connection.open();
                setConnected(printerInfo, true);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "printer not reachable: " + printerInfo, e);
                setConnected(printerInfo, false);
            } finally {
                // Closed whether open succeeded or not.
                connection.close();
            }
        });
    }

    private void execute(PrintJob job) {
        // Uses the info captured when the job was created, which can be an older object than the
        // current printerInfo after an update.
        PrinterInfo info = job.getPrinterInfo();
        job.setStatus(PrintJob.STATUS_CONNECTING);
        PrinterConnection connection = PrinterConnection.create(context(), info);
        try {
            connection.open();
            setConnected(info, true);
            job.setStatus(PrintJob.STATUS_PRINTING);
            for (PrintContent content : job.getContents()) {
                // Null entries in the contents list are skipped, and the job goes on.
                if (content == null) {
                    continue;
                }
                for (int copy = 0; copy < content.getCopies(); copy++) {
                    // The pause falls between copies, never before the first. For example, 3
                    // copies with a delay of 500 ms wait 1000 ms in all.
                    if (copy > 0 && job.getDelay() > 0) {
                        Thread.sleep(job.getDelay());
                    }
                    send(connection, content, info);
                }
            }
            job.setStatus(PrintJob.STATUS_SUCCESS);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "print failed on " + info, e);
            setConnected(info, false);
            job.fail(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown,
            // and fails the job without marking the printer unreachable.
            Thread.currentThread().interrupt();
            job.fail(e);
        } finally {
            connection.close();
        }
    }

    private void send(PrinterConnection connection, PrintContent content, PrinterInfo info)
            throws IOException, InterruptedException {
        // When this branch is taken, the per-item waits do not apply, since raw items are encoded
        // together with the rest in one write.
        if (!content.isRawOnly()) {
            connection.write(encoder.toBytes(content, info));
            return;
        }
        // 指令项逐条发送，按要求在前后停顿（标签机处理上一张时需要时间）
        for (PrintContent.Item item : content.getItems()) {
            if (item.getDelayBefore() > 0) {
                Thread.sleep(item.getDelayBefore());
            }
            connection.write(item.getData());
            if (item.getDelayAfter() > 0) {
                Thread.sleep(item.getDelayAfter());
            }
        }
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    /**
     * 最近一次连接（试连或打印）是否成功。
     */
    public boolean isConnected() {
        return printerInfo.isConnected();
    }

    public void setConnected(boolean connected) {
        printerInfo.setConnected(connected);
    }

    private void setConnected(PrinterInfo info, boolean connected) {
        info.setConnected(connected);
        // Both objects are updated because the job's info may be an older object than the current
        // one.
        printerInfo.setConnected(connected);
        // Called on the worker for every open attempt, whether from a print or a check, and
        // whether it succeeded or failed.
        connectionListener.onConnectionChanged(printerInfo, connected);
    }

    /**
     * 每次连接有了结果（成功或失败）时回调，在打印机的工作线程上。
     */
    interface ConnectionListener {
        void onConnectionChanged(PrinterInfo printerInfo, boolean connected);
    }
}
