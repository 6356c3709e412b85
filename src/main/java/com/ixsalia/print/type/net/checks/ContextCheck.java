/*
 * A diagnosis step that checks whether the device has a connected network. It passes when
 * ConnectivityManager reports an active network that is connected, and the message then names that
 * network's type; otherwise it fails.
 */
package com.ixsalia.print.type.net.checks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixsalia.print.diagnose.DiagnoseTask;
import com.ixsalia.rhodolite.R;

/**
 * 收银机是否连着网络（网络打印机要和收银机在同一局域网，经 Wi-Fi 或网线连接）。
 */
public class ContextCheck extends DiagnoseTask {
    private final Context context;

    public ContextCheck(Context context) {
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.diagnose_net_printer_network);
    }

    @Override
    protected Result check() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service and having no active network both lead to the failure result.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new Result(STATUS_FAILED, context.getString(R.string.diagnose_net_printer_network_failed));
        }
        return new Result(STATUS_SUCCESS, context.getString(R.string.diagnose_net_printer_network_ok, info.getTypeName()));
    }
}
