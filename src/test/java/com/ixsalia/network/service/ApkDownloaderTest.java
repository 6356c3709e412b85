package com.ixsalia.network.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The APK downloader fetches a file from a local HTTP server in two ranges and reports progress
 * and completion to the handler the way DownloadApkService reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    private HttpServer server;
    private final byte[] content = new byte[300 * 1024];
    private final List<String> ranges = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(content);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apk/pos.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = content.length - 1;
            if (range != null) {
                synchronized (ranges) {
                    ranges.add(range);
                }
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                end = Integer.parseInt(bounds[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, start, end - start + 1);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        ApkDownloader.reset();
    }

    @Test
    public void downloadsInRangesAndReportsFinish() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File target = new File(context.getCacheDir(), "download/pos.apk");
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };

        String directory = "http://127.0.0.1:" + server.getAddress().getPort() + "/apk";
        ApkDownloader.download(handler, directory, "pos.apk", target.getAbsolutePath(), 2, context);

        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline && !hasWhat(messages, FileDownloadTask.FINISHED)
                && !hasWhat(messages, FileDownloadTask.FAILED)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertTrue("finished", hasWhat(messages, FileDownloadTask.FINISHED));
        assertTrue("progress", hasWhat(messages, FileDownloadTask.PROGRESS));
        assertEquals("download", messages.get(0).obj);
        // the first byte to learn the length, then two parts
        assertEquals(3, ranges.size());
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    private static boolean hasWhat(List<Message> messages, int what) {
        for (Message message : messages) {
            if (message.what == what) {
                return true;
            }
        }
        return false;
    }
}
