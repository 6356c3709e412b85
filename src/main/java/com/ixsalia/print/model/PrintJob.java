/*
 * Tracks one print request to one printer: its contents, settings, status and failure cause, plus
 * a list of observers told of every status change. The printer's worker moves the status from
 * queued through connecting and printing to success or failed, using the package-private setStatus
 * and fail. Every public registration method (setStatusCallback, both setListener and both
 * setCallback overloads, and addListener) adds to the same observer list. None replaces an earlier
 * registration, so registering twice gives two callbacks.
 */
package com.ixsalia.print.model;

import android.util.Log;

import com.ixsalia.print.model.settings.PrintSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 发往一台打印机的一次打印：若干份打印内容按顺序在一次连接里发完。
 * 状态变化在打印机的工作线程上回调。
 */
public class PrintJob {
    private static final String TAG = "PrintJob";
    public static final int STATUS_CREATED = 0;
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_PRINTING = 3;
    public static final int STATUS_SUCCESS = 4;
    public static final int STATUS_FAILED = 5;

    private final PrinterInfo printerInfo;
    private final ArrayList<PrintContent> contents;
    private final PrintSettings settings;
    /**
     * Volatile because the worker writes it while other threads read getStatus or isCompleted.
     */
    private volatile int status = STATUS_CREATED;
    private volatile Exception error;
    // 同一内容打多份时，两份之间停顿的毫秒数
    private long delay;
    // 关注状态变化的各方：每次状态变化依次回调
    private final List<StatusCallback> observers = new CopyOnWriteArrayList<>();

    public PrintJob(PrinterInfo printerInfo, PrintContent content, PrintSettings settings) {
        // The single content is wrapped in a mutable list, so both constructors store the same
        // kind of list.
        this(printerInfo, new ArrayList<>(Collections.singletonList(content)), settings);
    }

    public PrintJob(PrinterInfo printerInfo, ArrayList<PrintContent> contents, PrintSettings settings) {
        this.printerInfo = printerInfo;
        // The list is stored as passed, not copied, so the caller's later changes to it show up in
        // the job.
        this.contents = contents;
        this.settings = settings;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public ArrayList<PrintContent> getContents() {
        return contents;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 打印成功（4）或失败（5）后为 true。
     */
    public boolean isCompleted() {
        return status == STATUS_SUCCESS || status == STATUS_FAILED;
    }

    public boolean isDone() {
        return isCompleted();
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    /**
     * 失败时是否提示用户。
     */
    public boolean isNotifyEnabled() {
        return settings.isNotifyEnabled();
    }

    /**
     * 失败原因，成功或未结束时为 null。
     */
    public Exception getError() {
        return error;
    }

    /**
     * 每次状态变化都回调。
     */
    public void setStatusCallback(StatusCallback statusCallback) {
        observers.add(statusCallback);
    }

    /**
     * 每次状态变化都回调。
     */
    public void setListener(StatusCallback statusCallback) {
        observers.add(statusCallback);
    }

    public void setCallback(Callback callback) {
        observers.add(callback);
    }

    /**
     * 状态变化时回调 onStatusChanged，打印结束（成功或失败）时再回调一次 onPrintFinished。
     */
    public void setCallback(final Listener listener) {
        setListener(listener);
    }

    public void setListener(final Listener listener) {
        // onStatusChanged runs on every change. When the new status is success or failed,
        // onPrintFinished follows, so the final change triggers both.
        observers.add((job, status) -> {
            listener.onStatusChanged(job, status);
            if (job.isCompleted()) {
                listener.onPrintFinished(job, status);
            }
        });
    }

    /**
     * 每次状态变化回调，带上变化前的状态。
     */
    public void addListener(final StatusListener listener) {
        observers.add(new StatusCallback() {
            // Starts from the status at registration time. Example: registered while queued (1),
            // the change to connecting reports an old status of 1.
            private int lastStatus = status;

            @Override
            public void onStatusChanged(PrintJob job, int newStatus) {
                int oldStatus = lastStatus;
                lastStatus = newStatus;
                listener.onStatusChange(job, oldStatus);
            }
        });
    }

    void setStatus(int status) {
        this.status = status;
        // 回调出错只记日志，不影响打印线程继续处理后面的任务
        for (StatusCallback observer : observers) {
            try {
                observer.onStatusChanged(this, status);
            } catch (RuntimeException e) {
                Log.e(TAG, "print job callback failed", e);
            }
        }
    }

    void fail(Exception error) {
        // The error is set before the status, so observers reading getError on FAILED already see
        // it.
        this.error = error;
        setStatus(STATUS_FAILED);
    }

    @Override
    public String toString() {
        return "PrintJob{printer=" + printerInfo + ", contents=" + contents.size() + ", status=" + status + '}';
    }

    public interface StatusCallback {
        void onStatusChanged(PrintJob job, int status);
    }

    public interface Listener {
        /**
         * 每次状态变化。
         */
        default void onStatusChanged(PrintJob job, int status) {
        }

        /**
         * @param errorCode 结束状态：4 成功，5 失败
         */
        default void onPrintFinished(PrintJob job, int errorCode) {
        }
    }

    /**
     * 状态变化的回调，同 StatusCallback。
     */
    public interface Callback extends StatusCallback {
    }

    public interface StatusListener {
        /**
         * @param oldStatus 变化前的状态，新状态由 job.getStatus() 取得
         */
        void onStatusChange(PrintJob job, int oldStatus);
    }
}
