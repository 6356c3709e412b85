/*
 * Common contract for the three printer transports, plus a factory that picks one from a
 * PrinterInfo's connection type.
 */
package com.ixsalia.print.model.connection;

import android.content.Context;

import com.ixsalia.print.model.PrinterInfo;

import java.io.Closeable;
import java.io.IOException;

/**
 * 到打印机的一条连接。一次打印任务：open，若干次 write，close。
 */
public interface PrinterConnection extends Closeable {

    void open() throws IOException;

    void write(byte[] data) throws IOException;

    /**
     * Redeclared without throws, so callers and try-with-resources need not catch IOException from
     * close.
     */
    @Override
    void close();

    /**
     * 按打印机的连接方式建立对应的连接。
     */
    static PrinterConnection create(Context context, PrinterInfo printer) {
        switch (printer.getConnectionType()) {
            case PrinterInfo.CONNECTION_USB:
                return new UsbPrinterConnection(context, printer.getAddress());
            case PrinterInfo.CONNECTION_BLUETOOTH:
                return new BluetoothPrinterConnection(printer.getAddress());
            // Unknown types fall back to network, which matches PrinterInfo.getIdentifier.
            default:
                return new NetPrinterConnection(printer.getAddress(), printer.getPort());
        }
    }
}
