/*
 * A diagnosis step that compares the printer IP's first three parts with every IPv4 address of the
 * device's network interfaces. It passes with the first matching local address and fails with the
 * expected pattern, e.g. "192.168.1.*".
 */
package com.ixsalia.print.type.net.checks;

import android.content.Context;

import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.rhodolite.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * 收银机和打印机是否在同一网段（IPv4 地址前三段相同）；打印机在本机回环地址上时也算。
 */
public class NetworkCheck extends DiagnoseTask {
    private final Context context;
    private final String ip;

    public NetworkCheck(Context context, String ip) {
        this.context = context;
        this.ip = ip;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.diagnose_net_printer_segment);
    }

    @Override
    protected Result check() {
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        try {
            // If getNetworkInterfaces returns null, Collections.list throws NullPointerException,
            // which the catch below turns into failure.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.getHostAddress().startsWith(prefix)) {
                        return new Result(STATUS_SUCCESS, context.getString(R.string.diagnose_net_printer_segment_ok, address.getHostAddress()));
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // 读不到本机地址，按不在同一网段
        }
        return new Result(STATUS_FAILED, context.getString(R.string.diagnose_net_printer_segment_failed, prefix + "*"));
    }
}
