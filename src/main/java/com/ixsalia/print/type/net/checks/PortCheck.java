/*
 * A diagnosis step that checks whether a TCP connection to the printer's print port opens within 3
 * seconds. The port comes from the saved network printer with this IP.
 */
package com.ixsalia.print.type.net.checks;

import android.content.Context;

import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.rhodolite.R;
import com.ixsalia.setting.scale.util.TcpUtil;

/**
 * 打印机的打印端口（打印设置里的端口，没有添加时为 9100）能否在 3 秒内连上。
 */
public class PortCheck extends DiagnoseTask {
    private final Context context;
    private final String ip;

    public PortCheck(Context context, String ip) {
        this.context = context;
        this.ip = ip;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.diagnose_net_printer_port);
    }

    @Override
    protected Result check() {
        PrinterInfo printer = PrintersProvider.getInstance(context).findNetPrinter(ip);
        // Without a saved entry for this IP, port 9100 is tried.
        int port = printer == null ? 9100 : printer.getPort();
        // Both messages include the IP and the port that was tried, so a wrong saved port shows up
        // in the result.
        return TcpUtil.INSTANCE.connect(ip, port, 3000)
                ? new Result(STATUS_SUCCESS, context.getString(R.string.diagnose_net_printer_port_ok, ip, port))
                : new Result(STATUS_FAILED, context.getString(R.string.diagnose_net_printer_port_failed, ip, port));
    }
}
