package com.ixsalia.setting.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

/**
 * DNS settings are saved and read back, and a query really goes to the chosen server
 * (a small DNS responder on a local UDP port).
 */
@RunWith(RobolectricTestRunner.class)
public class DnsSettingsTest {

    private DatagramSocket responder;

    @After
    public void stop() {
        if (responder != null) {
            responder.close();
        }
    }

    @Test
    public void savesAndLoadsServers() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(DnsSettings.INSTANCE.load(context).getFirst());

        DnsSettings.INSTANCE.save(context, "223.5.5.5", Arrays.asList("223.5.5.5", "114.114.114.114"));
        Pair<String, List<String>> settings = DnsSettings.INSTANCE.load(context);
        assertEquals("223.5.5.5", settings.getFirst());
        assertEquals(Arrays.asList("223.5.5.5", "114.114.114.114"), settings.getSecond());

        DnsSettings.INSTANCE.save(context, null, settings.getSecond());
        assertNull(DnsSettings.INSTANCE.load(context).getFirst());

        assertTrue(DnsSettings.INSTANCE.isValidServer("8.8.8.8"));
        assertFalse(DnsSettings.INSTANCE.isValidServer("8.8.8"));
        assertFalse(DnsSettings.INSTANCE.isValidServer("300.1.1.1"));
    }

    @Test
    public void queriesTheChosenServer() throws Exception {
        responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        int port = responder.getLocalPort();
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[512];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                responder.receive(request);
                byte[] answer = answer(Arrays.copyOf(buffer, request.getLength()), new byte[]{10, 1, 2, 3});
                responder.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        thread.start();

        List<InetAddress> addresses = DnsSettings.INSTANCE.query("127.0.0.1", port, "interface.vendor.example");
        assertEquals(1, addresses.size());
        assertEquals("10.1.2.3", addresses.get(0).getHostAddress());
    }

    /**
     * The question echoed back with one A record pointing at the question name.
     */
    private static byte[] answer(byte[] query, byte[] address) {
        byte[] answer = Arrays.copyOf(query, query.length + 16);
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x80;
        answer[7] = 1;
        int p = query.length;
        byte[] record = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4};
        System.arraycopy(record, 0, answer, p, record.length);
        System.arraycopy(address, 0, answer, p + record.length, 4);
        return answer;
    }
}
