/*
 * Runs a fixed list of diagnostic tasks one after another on a single background thread, reporting
 * start, completion and early stop to one listener through the UI thread. Tasks are reset to
 * waiting before onStart is posted, then each task runs to its end. stop only interrupts, so the
 * running task finishes and the loop exits before the next task.
 */
package com.ixsalia.print.diagnose;

import com.ixsalia.print.util.UiThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 在一个后台线程上依次执行诊断步骤；开始、全部完成和中止在主线程上回调。
 */
public class DiagnoseRunner {

    public interface RunnerListener {
        void onStart();

        void onComplete();

        void onStop();
    }

    private final List<DiagnoseTask> tasks = new ArrayList<>();
    private RunnerListener listener;
    private Thread thread;

    public void addTask(DiagnoseTask task) {
        tasks.add(task);
    }

    public void setListener(RunnerListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The old thread is kept so the new one can wait for it to end, which keeps two runs from
        // driving the same tasks at once.
        final Thread previous = thread;
        stop();
        thread = new Thread(() -> {
            if (previous != null) {
                try {
                    previous.join();
                } catch (InterruptedException e) {
                    // If a stop arrives while this run is still waiting for the previous one, the
                    // run ends without resetting tasks or sending any callback.
                    return;
                }
            }
            for (DiagnoseTask task : tasks) {
                task.reset();
            }
            post(() -> listener.onStart());
            for (DiagnoseTask task : tasks) {
                // Checked only between tasks. A task that blocks inside check is not cut short by
                // this loop.
                if (Thread.currentThread().isInterrupted()) {
                    post(() -> listener.onStop());
                    return;
                }
                task.run();
            }
            post(() -> listener.onComplete());
        }, "printer-diagnose");
        thread.start();
    }

    /**
     * 中止：当前这一步做完后不再继续。
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * With no listener at post time the callback is dropped. The lambdas read the listener field
     * again when they run on the UI thread.
     */
    private void post(Runnable callback) {
        if (listener != null) {
            UiThreadUtil.runOnUiThread(callback);
        }
    }
}
