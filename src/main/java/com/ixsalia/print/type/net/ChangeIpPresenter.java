/*
 * Changes a network printer's IP by connecting to its current address and sending an 11-byte
 * command that carries the new address. If the send succeeds and the printer is in the saved list,
 * its stored entry is replaced with one holding the new address. init shows the old address from
 * the intent extra; generateNewIp looks in the same /24 network for an address that does not
 * answer; connect tests a connection with an empty payload. All network work runs on new threads.
 * Only modifyIp posts its result back through UiThreadUtil, while the other workers call view
 * methods that may be called from any thread.
 */
package com.ixsalia.print.type.net;

import android.app.Activity;

import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.print.util.UiThreadUtil;
import com.ixsalia.rhodolite.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 修改网络打印机的 IP：连到打印机现在的地址发设置 IP 的指令，打印机按新地址重启；
 * 发送成功后打印设置里这台打印机改用新地址。打印机来自页面 intent 的 "ip"（打印设置里的网络打印机）。
 */
public class ChangeIpPresenter {
    public static final String KEY_IP = "ip";
    /**
     * Connect timeout in milliseconds, used for every send.
     */
    private static final int TIMEOUT = 3000;

    private final Activity activity;
    private final ChangeIpView view;

    public ChangeIpPresenter(Activity activity, ChangeIpView view) {
        this.activity = activity;
        this.view = view;
    }

    public void init() {
        String ip = activity.getIntent().getStringExtra(KEY_IP);
        view.setOldAddress(ip == null ? "" : ip);
    }

    /**
     * 网口打印机的设置 IP 指令：1F 1B 1F 91 00 'I' 'P' 加新地址的四个字节。
     */
    static byte[] buildCommand(String newIp) {
        // newIp needs at least four dot-separated decimal parts, otherwise an exception is thrown;
        // any extra parts are ignored.
        String[] parts = newIp.split("\\.");
        byte[] command = {0x1F, 0x1B, 0x1F, (byte) 0x91, 0x00, 'I', 'P', 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            command[7 + i] = (byte) Integer.parseInt(parts[i]);
        }
        return command;
    }

    public void modifyIp(String oldIp, String newIp) {
        view.showModifyProgress();
        new Thread(() -> {
            PrinterInfo printer = PrintersProvider.getInstance(activity).findNetPrinter(oldIp);
            // A printer missing from the saved list is still tried on port 9100, but its settings
            // are not updated.
            int port = printer == null ? 9100 : printer.getPort();
            boolean sent = send(oldIp, port, buildCommand(newIp));
            if (sent && printer != null) {
                PrintersProvider provider = PrintersProvider.getInstance(activity);
                // The entry is removed before setAddress, so it is matched by the identifier the
                // printer had before its address changed.
                provider.removePrinter(printer);
                printer.setAddress(newIp);
                provider.addPrinter(printer);
            }
            // The notifyModify* methods are main-thread only, so the result is posted back to the
            // UI thread.
            UiThreadUtil.runOnUiThread(() -> {
                if (sent) {
                    view.notifyModifySuccess();
                } else {
                    view.notifyModifyFailed();
                }
            });
        }).start();
    }

    /**
     * 试连打印机，结果写在错误信息处。
     */
    public void connect(String ip) {
        new Thread(() -> {
            PrinterInfo printer = PrintersProvider.getInstance(activity).findNetPrinter(ip);
            // The empty payload means success only shows that a TCP connection could be opened.
            boolean connected = send(ip, printer == null ? 9100 : printer.getPort(), new byte[0]);
            view.setErrorInfo(activity.getString(connected ? R.string.change_ip_connected : R.string.change_ip_connect_failed, ip));
        }).start();
    }

    /**
     * 在打印机现在的网段里找一个没有设备应答的地址（100 到 254）作为新地址。
     */
    public void generateNewIp() {
        view.showGenerateProgress();
        String oldIp = activity.getIntent().getStringExtra(KEY_IP);
        new Thread(() -> {
            String found = null;
            // With no dot, or a dot at index 0, no search is made and the no-free-address message
            // is shown.
            if (oldIp != null && oldIp.lastIndexOf('.') > 0) {
                String prefix = oldIp.substring(0, oldIp.lastIndexOf('.') + 1);
                // Hosts 100 to 254, skipping the old address; the loop stops at the first free
                // one. Each probe may wait 200 ms, so a full search can take about 31 s.
                for (int host = 100; host < 255 && found == null; host++) {
                    String candidate = prefix + host;
                    try {
                        if (!candidate.equals(oldIp) && !InetAddress.getByName(candidate).isReachable(200)) {
                            found = candidate;
                        }
                    } catch (IOException e) {
                        // A probe that fails with an exception also counts the candidate as free.
                        found = candidate;
                    }
                }
            }
            if (found != null) {
                view.setNewAddress(found);
            } else {
                view.setErrorInfo(activity.getString(R.string.change_ip_no_free_address));
            }
            // Runs after both the success path and the failure path.
            view.hideGenerateProgress();
        }).start();
    }

    private static boolean send(String ip, int port, byte[] data) {
        // Returns true once the bytes are written and flushed; it does not mean the printer
        // accepted them. Any IOException from connect, write or flush gives false, and the socket
        // is always closed.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
