/*
 * A diagnosis step that counts the saved printers whose connection type is network. It passes when
 * at least one exists and reports the count; with none it fails.
 */
package com.ixsalia.print.type.net.checks;

import android.content.Context;

import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.rhodolite.R;

/**
 * 打印设置里有没有网络打印机（打印任务只发给添加过的打印机）。
 */
public class ServiceCheck extends DiagnoseTask {
    private final Context context;

    public ServiceCheck(Context context) {
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.diagnose_net_printer_service);
    }

    @Override
    protected Result check() {
        // Only CONNECTION_NET printers count, so a list holding only other connection types still
        // fails.
        int count = 0;
        for (PrinterInfo printer : PrintersProvider.getInstance(context).getPrinters()) {
            if (printer.getConnectionType() == PrinterInfo.CONNECTION_NET) {
                count++;
            }
        }
        return count > 0 ? new Result(STATUS_SUCCESS, context.getString(R.string.diagnose_net_printer_service_ok, count))
                : new Result(STATUS_FAILED, context.getString(R.string.diagnose_net_printer_service_failed));
    }
}
