package com.ixsalia.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.model.settings.PrintSettings;
import com.ixsalia.print.model.tspl.TsplCommands;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.PrintersProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends print jobs through the app's own queue and encoder to a network printer, played here by a
 * socket listening on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {

    @Test
    public void receiptTextReachesNetworkPrinterAsEscPos() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<byte[]> received = new AtomicReference<>();
            Thread reader = new Thread(() -> received.set(readAll(server)));
            reader.start();

            // the printer as the settings screen stores it
            context.getSharedPreferences(PrintersProvider.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PrintersProvider.KEY_PRINTERS, "[{\"name\":\"前台\",\"connectionType\":1,"
                            + "\"address\":\"127.0.0.1\",\"port\":" + server.getLocalPort() + ",\"usages\":1}]")
                    .commit();
            List<PrinterInfo> printers = PrintersProvider.getInstance(context).getPrinters(PrinterInfo.USAGE_RECEIPT);
            assertEquals(1, printers.size());

            PrintContent.PrintContentBuilder builder = new PrintContent.PrintContentBuilder();
            builder.addText("测试小店", PrintContent.STYLE_DOUBLE_WIDTH, PrintContent.ALIGN_CENTER);
            builder.addLine("合计：12.50");
            builder.cut();
            ArrayList<PrintContent> contents = new ArrayList<>();
            contents.add(builder.build());

            PrintJob job = PrintManager.INSTANCE.getPrinter(printers.get(0)).createJob(contents);
            List<Integer> statuses = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            // as the settlement printer does: every status change goes to the monitor
            job.setStatusCallback((j, status) -> {
                statuses.add(status);
                PrintMonitor2.getInstance().track(j);
            });
            job.setCallback((j, code) -> done.countDown());
            PrintManager.INSTANCE.print(job);

            assertTrue(done.await(10, TimeUnit.SECONDS));
            reader.join(5000);
            assertEquals(PrintJob.STATUS_SUCCESS, job.getStatus());
            assertEquals(List.of(1, 2, 3, 4), statuses);

            byte[] bytes = received.get();
            assertArrayEquals(new byte[]{0x1B, '@', 0x1C, '&'}, java.util.Arrays.copyOf(bytes, 4));
            assertTrue(indexOf(bytes, "合计：12.50\n".getBytes(Charset.forName("GB18030"))) > 0);
            assertArrayEquals(new byte[]{0x1D, 'V', 66, 0}, java.util.Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length));
            assertEquals(Integer.valueOf(4), PrintMonitor2.getInstance().getLastResult(printers.get(0).getIdentifier()));
        }
    }

    @Test
    public void rawLabelCommandsAreSentUnchangedAndUnreachablePrinterFails() throws Exception {
        PrintContent label = new PrintContent();
        label.add((TsplCommands.size(40, 30) + TsplCommands.reset() + TsplCommands.print(1, 2)).getBytes("GB18030"), 0, 0);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AtomicReference<byte[]> received = new AtomicReference<>();
            Thread reader = new Thread(() -> received.set(readAll(server)));
            reader.start();
            PrinterInfo printer = new PrinterInfo("标签机", PrinterInfo.CONNECTION_NET, "127.0.0.1", server.getLocalPort(), PrinterInfo.USAGE_TAG);
            PrintJob job = new PrintJob(printer, label, new PrintSettings());
            CountDownLatch done = new CountDownLatch(1);
            job.setCallback((j, code) -> done.countDown());
            PrintManager.INSTANCE.print(job);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            reader.join(5000);
            assertEquals("SIZE 40 mm,30 mm\r\nCLS\r\nPRINT 1,2\r\n", new String(received.get(), "GB18030"));
        }

        // nothing listens on a port that was just closed
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        PrinterInfo gone = new PrinterInfo("厨房", PrinterInfo.CONNECTION_NET, "127.0.0.1", closedPort, PrinterInfo.USAGE_KITCHEN);
        PrintJob failing = new PrintJob(gone, label, new PrintSettings());
        CountDownLatch finished = new CountDownLatch(1);
        AtomicReference<Integer> code = new AtomicReference<>();
        failing.setCallback((j, c) -> {
            code.set(c);
            finished.countDown();
        });
        PrintManager.INSTANCE.print(failing);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(Integer.valueOf(PrintJob.STATUS_FAILED), code.get());
        assertTrue(failing.isCompleted());
        assertTrue(!gone.isConnected());
    }

    @Test
    public void bitmapBecomesTsplDotData() throws Exception {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(10, 2, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.WHITE);
        bitmap.setPixel(0, 0, android.graphics.Color.BLACK);
        bitmap.setPixel(9, 1, android.graphics.Color.BLACK);
        byte[] bytes = TsplCommands.bitmap(0, 0, 0, bitmap);
        byte[] header = "BITMAP 0,0,2,2,0,".getBytes("US-ASCII");
        assertArrayEquals(header, java.util.Arrays.copyOf(bytes, header.length));
        // 0 bits print: first row dot 0, second row dot 9
        assertArrayEquals(new byte[]{(byte) 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0xBF},
                java.util.Arrays.copyOfRange(bytes, header.length, bytes.length));
    }

    private static byte[] readAll(ServerSocket server) {
        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
