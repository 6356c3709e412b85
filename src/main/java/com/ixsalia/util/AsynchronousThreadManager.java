/*
 * Runs the submitted tasks one after another on a single background thread that belongs to each
 * instance.
 */
package com.ixsalia.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务：提交的任务在一个后台线程上按提交顺序依次执行。
 */
public class AsynchronousThreadManager {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsynchronousThreadManager");
        // A daemon thread, so queued tasks do not keep the process alive once the other non-daemon
        // threads have ended.
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /** 不再接收新任务，已提交的任务仍会执行完 */
    public void shutdown() {
        executor.shutdown();
    }
}
