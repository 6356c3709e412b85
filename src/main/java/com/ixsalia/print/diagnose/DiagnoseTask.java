/*
 * Base for one diagnostic step: subclasses supply a title and a check, and DiagnoseRunner calls
 * reset() and run() from its worker thread. Every state change goes through setResult, which
 * stores the new Result and passes it straight to the listener on the calling thread.
 */
package com.ixsalia.print.diagnose;

/**
 * 诊断的一步：在 DiagnoseRunner 的工作线程上检查，结果（等待、检查中、通过、未通过和说明）交给绑定的界面。
 */
public abstract class DiagnoseTask {
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * 一步的结果。
     */
    public static class Result {
        public final int status;
        public final String message;

        public Result(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    /**
     * 结果变化时在工作线程上回调。
     */
    public interface Listener {
        void onResultChanged(DiagnoseTask task, Result result);
    }

    /**
     * Volatile so that the UI thread calling getResult sees the latest value written by the
     * worker.
     */
    private volatile Result result = new Result(STATUS_WAITING, "");
    private Listener listener;

    /** 这一步的名称 */
    public abstract String getTitle();

    /** 检查并给出通过（STATUS_SUCCESS）或未通过（STATUS_FAILED）的结果 */
    protected abstract Result check();

    public Result getResult() {
        return result;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void run() {
        // Running is published before check starts, so a slow check shows as in progress.
        setResult(new Result(STATUS_RUNNING, ""));
        // Whatever check returns is passed on unchanged, including its status and message.
        setResult(check());
    }

    void reset() {
        setResult(new Result(STATUS_WAITING, ""));
    }

    private void setResult(Result result) {
        this.result = result;
        if (listener != null) {
            listener.onResultChanged(this, result);
        }
    }
}
