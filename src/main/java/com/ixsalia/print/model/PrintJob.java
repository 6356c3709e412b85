package com.ixsalia.print.model;

import android.util.Log;

import com.ixsalia.print.model.settings.PrintSettings;

import java.util.ArrayList;
import java.util.Collections;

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
    private volatile int status = STATUS_CREATED;
    private volatile Exception error;
    private StatusCallback statusCallback;
    private Listener listener;

    public PrintJob(PrinterInfo printerInfo, PrintContent content, PrintSettings settings) {
        this(printerInfo, new ArrayList<>(Collections.singletonList(content)), settings);
    }

    public PrintJob(PrinterInfo printerInfo, ArrayList<PrintContent> contents, PrintSettings settings) {
        this.printerInfo = printerInfo;
        this.contents = contents;
        this.settings = settings;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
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
        this.statusCallback = statusCallback;
    }

    /**
     * 打印结束（成功或失败）时回调一次。
     */
    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    void setStatus(int status) {
        this.status = status;
        // 回调出错只记日志，不影响打印线程继续处理后面的任务
        try {
            StatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(this, status);
            }
            Listener finished = listener;
            if (finished != null && isCompleted()) {
                finished.onPrintFinished(this, status);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "print job callback failed", e);
        }
    }

    void fail(Exception error) {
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
         * @param errorCode 结束状态：4 成功，5 失败
         */
        void onPrintFinished(PrintJob job, int errorCode);
    }
}
