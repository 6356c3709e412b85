/*
 * Static entry points around the saved printer list from PrintersProvider and the
 * PrintManager.INSTANCE connections. One handles a detected USB device by reconnecting a matching
 * saved printer or registering a new receipt printer. The other sends registered raw bytes to
 * every printer of one usage and tracks each job's status.
 */
package com.ixsalia.print;

import android.content.Context;

import com.ixsalia.print.model.PrintContent;
import com.ixsalia.print.model.PrintJob;
import com.ixsalia.print.model.PrintManager;
import com.ixsalia.print.model.PrinterInfo;
import com.ixsalia.print.monitor.PrintMonitor2;
import com.ixsalia.print.usage.PrintersProvider;
import com.ixsalia.rhodolite.R;
import com.ixsalia.util.common.ToastUtil;

import java.util.ArrayList;

/**
 * 收银界面上与打印机相关的处理：接入 USB 打印机、打印登记的原始指令。
 */
public final class PrintHelper {

    private PrintHelper() {
    }

    /**
     * 接入的是 USB 打印机时：已添加的试连一次；没添加过的作为小票打印机加上。
     */
    public static void handleUsbDevice(Context context, UsbDeviceIdentifier.DeviceInfo deviceInfo) {
        // Devices that are not printers are ignored.
        if (deviceInfo.getType() != UsbDeviceIdentifier.TYPE_PRINTER) {
            return;
        }
        PrintersProvider provider = PrintersProvider.getInstance(context);
        // A throwaway PrinterInfo computes the identifier that a saved printer at this USB address
        // would have, so matching uses the same rule as saved printers.
        String identifier = new PrinterInfo(null, PrinterInfo.CONNECTION_USB, deviceInfo.getAddress(), 0, 0).getIdentifier();
        for (PrinterInfo printer : provider.getPrinters()) {
            if (printer.getIdentifier().equals(identifier)) {
                PrintManager.INSTANCE.connect(printer);
                // A match is reconnected and the method returns, so no duplicate is added and no
                // toast appears.
                return;
            }
        }
        PrinterInfo printer = new PrinterInfo(deviceInfo.getName(), PrinterInfo.CONNECTION_USB, deviceInfo.getAddress(), 0,
                PrinterInfo.USAGE_RECEIPT);
        // The new printer is saved before connecting, and the toast appears only on this first
        // addition.
        provider.addPrinter(printer);
        PrintManager.INSTANCE.connect(printer);
        ToastUtil.instance.showToast(context, context.getString(R.string.printer_settings_usb_added, deviceInfo.getName()));
    }

    /**
     * 把指令原样发给有这种用途的每台打印机。
     */
    public static void print(Context context, PrinterBytesRegister.PrinterBytes printerBytes) {
        PrintContent content = new PrintContent();
        content.add(printerBytes.getData(), 0, 0);
        ArrayList<PrintContent> contents = new ArrayList<>();
        contents.add(content);
        // Only printers whose usage matches the flag receive the bytes; with none, nothing is
        // printed.
        for (PrinterInfo printer : PrintersProvider.getInstance(context).getPrinters(printerBytes.getUsage().getFlag())) {
            PrintJob job = PrintManager.INSTANCE.getPrinter(printer).createJob(contents);
            // Each status change hands the job to PrintMonitor2 for tracking.
            job.setStatusCallback((printJob, status) -> PrintMonitor2.getInstance().track(printJob));
            PrintManager.INSTANCE.print(job);
        }
    }
}
