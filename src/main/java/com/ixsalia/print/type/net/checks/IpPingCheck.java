/*
 * A diagnosis step that checks whether the printer's IP answers a reachability probe within 3
 * seconds, and reports the IP in both the success and the failure message.
 */
package com.ixsalia.print.type.net.checks;

import android.content.Context;

import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.rhodolite.R;

import java.io.IOException;
import java.net.InetAddress;

/**
 * 打印机的 IP 能否 ping 通（3 秒内）。
 */
public class IpPingCheck extends DiagnoseTask {
    private final Context context;
    private final String ip;

    public IpPingCheck(Context context, String ip) {
        this.context = context;
        this.ip = ip;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.diagnose_net_printer_ping);
    }

    @Override
    protected Result check() {
        try {
            // Both a false result and an exception (such as an unresolvable address) fall through
            // to the failure result below.
            if (InetAddress.getByName(ip).isReachable(3000)) {
                return new Result(STATUS_SUCCESS, context.getString(R.string.diagnose_net_printer_ping_ok, ip));
            }
        } catch (IOException e) {
            // 地址不对或不可达，按 ping 不通
        }
        return new Result(STATUS_FAILED, context.getString(R.string.diagnose_net_printer_ping_failed, ip));
    }
}
