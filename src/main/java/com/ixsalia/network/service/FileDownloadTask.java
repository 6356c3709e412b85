/*
 * Downloads one file at a time on background threads into savePath.tmp, then renames the result to
 * savePath. runDownload probes the length and range support, then fetches the file either as one
 * stream or as parallel byte ranges through downloadParts. It then checks the length and renames.
 * All workers add to one AtomicLong for progress. A generation counter ties every message and
 * write loop to its own run, so reset silences old threads and makes their loops throw.
 */
package com.ixsalia.network.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.ixsalia.network.HttpClients;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 多线程分段下载一个文件, 结果以消息发给 handler:
 * obj 为 "download"; what 为 1 完成, 0 失败, 2 合并出错, 3 进度;
 * 进度消息的 arg1 为已下载量, arg2 为总量, 单位 KB。
 * 同一时间只下载一个文件, reset() 之后才能开始下一个。
 */
class FileDownloadTask {

    static final int FAILED = 0;
    static final int FINISHED = 1;
    static final int MERGE_ERROR = 2;
    static final int PROGRESS = 3;

    private final String name;
    /**
     * Set by download and cleared only by reset, so even a finished or failed download blocks new
     * ones until reset is called.
     */
    private boolean downloading;
    /** 每次开始下载加一, reset 后旧的下载线程不再发消息 */
    private volatile int generation;

    FileDownloadTask(String name) {
        this.name = name;
    }

    /**
     * 开始下载 directory/fileName 到 savePath, 已有下载进行中时不做处理
     */
    synchronized void download(final Handler handler, String directory, String fileName, final String savePath,
                               final int threadCount, Context context) {
        if (downloading) {
            return;
        }
        downloading = true;
        final int current = ++generation;
        // Joins with exactly one slash: directory "a" or "a/" with fileName "b.apk" both give
        // "a/b.apk".
        final String url = directory.endsWith("/") ? directory + fileName : directory + "/" + fileName;
        // Without a network the failure is sent at once and no thread starts; downloading stays
        // set.
        if (!isNetworkConnected(context)) {
            send(handler, current, FAILED, 0, 0);
            return;
        }
        new Thread(name) {
            @Override
            public void run() {
                // A thread count below 1 is raised to 1. The result code of runDownload becomes
                // the final message.
                send(handler, current, runDownload(handler, current, url, savePath, Math.max(1, threadCount)), 0, 0);
            }
        }.start();
    }

    /**
     * 结束当前下载状态
     */
    synchronized void reset() {
        downloading = false;
        // Bumping generation invalidates the running download: its read loops throw and its
        // messages are dropped.
        generation++;
    }

    private int runDownload(Handler handler, int current, String url, String savePath, int threadCount) {
        File target = new File(savePath);
        File temp = new File(savePath + ".tmp");
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return FAILED;
        }
        try {
            long[] info = probe(url);
            long total = info[0];
            boolean rangeSupported = info[1] == 1;
            // Any leftover temp file is deleted, so each download starts from zero instead of
            // resuming.
            if (temp.exists()) {
                temp.delete();
            }
            AtomicLong done = new AtomicLong();
            // One plain request is used when the length is unknown, ranges are unsupported or only
            // one thread is asked for.
            if (total <= 0 || !rangeSupported || threadCount == 1) {
                downloadRange(handler, current, url, temp, -1, -1, done, total);
            } else {
                downloadParts(handler, current, url, temp, total, threadCount, done);
            }
            if (current != generation) {
                return FAILED;
            }
            // 分段写入的文件长度与服务器给出的不一致时视为合并出错
            if (total > 0 && temp.length() != total) {
                temp.delete();
                return MERGE_ERROR;
            }
            if (target.exists() && !target.delete()) {
                return MERGE_ERROR;
            }
            return temp.renameTo(target) ? FINISHED : MERGE_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            // Deletes the temp only if no reset happened, since a newer run for the same path may
            // be writing that temp file.
            if (current == generation) {
                temp.delete();
            }
            return FAILED;
        }
    }

    private void downloadParts(final Handler handler, final int current, final String url, final File temp,
                               final long total, int threadCount, final AtomicLong done) throws Exception {
        // Ceiling division: total 10 with 3 threads gives partSize 4 and ranges 0-3, 4-7 and 8-9.
        // With total 2 and 3 threads, the third range starts past the end and is skipped.
        final long partSize = (total + threadCount - 1) / threadCount;
        final Exception[] errors = new Exception[threadCount];
        Thread[] workers = new Thread[threadCount];
        for (int i = 0; i < threadCount; i++) {
            final int index = i;
            final long start = i * partSize;
            final long end = Math.min(total, start + partSize) - 1;
            workers[i] = new Thread(name + "-" + i) {
                @Override
                public void run() {
                    try {
                        if (start <= end) {
                            downloadRange(handler, current, url, temp, start, end, done, total);
                        }
                    } catch (Exception e) {
                        errors[index] = e;
                    }
                }
            };
            workers[i].start();
        }
        // All workers are joined before errors are checked; the first failure in index order is
        // rethrown.
        for (Thread worker : workers) {
            worker.join();
        }
        for (Exception error : errors) {
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * 下载 [start, end] 字节写到文件对应位置, start 为 -1 时下载整个文件
     */
    private void downloadRange(Handler handler, int current, String url, File temp, long start, long end,
                               AtomicLong done, long total) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (start >= 0) {
            builder.header("Range", "bytes=" + start + "-" + end);
        }
        try (Response response = HttpClients.getFileClient().newCall(builder.build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            // A range starting after byte 0 must get 206, otherwise the body would not begin at
            // start. The range at 0 accepts any 2xx response.
            if (start > 0 && response.code() != 206) {
                throw new IOException("range not supported " + url);
            }
            try (InputStream in = body.byteStream(); RandomAccessFile out = new RandomAccessFile(temp, "rw")) {
                // Each worker opens its own RandomAccessFile on the shared temp file and writes at
                // its range offset; -1 becomes 0.
                out.seek(Math.max(start, 0));
                byte[] buffer = new byte[16 * 1024];
                int read;
                long lastReport = 0;
                while ((read = in.read(buffer)) != -1) {
                    // Checked after every read of up to 16 KB, so a reset stops writing quickly.
                    if (current != generation) {
                        throw new IOException("download reset");
                    }
                    out.write(buffer, 0, read);
                    long downloaded = done.addAndGet(read);
                    long now = System.currentTimeMillis();
                    // Each worker sends progress at most once per 300 ms. done is shared, so the
                    // value is the total across all workers.
                    if (now - lastReport >= 300) {
                        lastReport = now;
                        // Values are in KB, for example 5,000,000 bytes gives 4882. With an
                        // unknown total of -1, the total shown equals the amount downloaded.
                        send(handler, current, PROGRESS, (int) (downloaded / 1024), (int) (Math.max(total, downloaded) / 1024));
                    }
                }
            }
        }
        // A final progress message after each range reports the last bytes that fell inside the
        // 300 ms window.
        if (total > 0) {
            long downloaded = done.get();
            send(handler, current, PROGRESS, (int) (downloaded / 1024), (int) (total / 1024));
        }
    }

    /**
     * 查询文件信息: [0] 文件长度, 未给出时为 -1; [1] 是否支持分段下载, 1 支持
     * 请求第一个字节, 服务器支持分段时返回 206 和 Content-Range: bytes 0-0/长度
     */
    private long[] probe(String url) throws IOException {
        Request request = new Request.Builder().url(url).header("Range", "bytes=0-0").build();
        try (Response response = HttpClients.getFileClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            String contentRange = response.header("Content-Range");
            // "bytes 0-0/12345" gives length 12345 with ranges supported; a total of "*" falls
            // through to the plain check.
            if (response.code() == 206 && contentRange != null && contentRange.lastIndexOf('/') > 0) {
                String total = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim();
                if (!"*".equals(total)) {
                    return new long[]{Long.parseLong(total), 1};
                }
            }
            String length = response.header("Content-Length");
            // A 200 response means the range was ignored. Its Content-Length is the length if
            // present, otherwise the length is -1; in both cases ranges are treated as
            // unsupported.
            return new long[]{response.code() == 200 && length != null ? Long.parseLong(length.trim()) : -1, 0};
        }
    }

    private void send(Handler handler, int current, int what, int arg1, int arg2) {
        if (current != generation) {
            return;
        }
        Message message = handler.obtainMessage(what, arg1, arg2, "download");
        handler.sendMessage(message);
    }

    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
