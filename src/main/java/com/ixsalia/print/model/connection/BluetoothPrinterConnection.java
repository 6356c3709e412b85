/*
 * Opens an RFCOMM socket to the device at the stored MAC address and streams print bytes over it.
 * open must succeed before write. close releases the socket, can be called more than once, and is
 * also used to clean up after a failed open.
 */
package com.ixsalia.print.model.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机：按 MAC 地址以串口协议（SPP）连接。
 */
public class BluetoothPrinterConnection implements PrinterConnection {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;
    private OutputStream out;

    public BluetoothPrinterConnection(String address) {
        this.address = address;
    }

    @Override
    public void open() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Adapter state and address format are checked first, so these cases fail with a clear
        // IOException rather than a platform exception.
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException("bluetooth is off");
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new IOException("bad bluetooth address: " + address);
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // 搜索设备会拖慢连接
            adapter.cancelDiscovery();
            socket.connect();
            out = socket.getOutputStream();
        } catch (SecurityException e) {
            close();
            throw new IOException("no bluetooth permission", e);
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("connection is not open");
        }
        out.write(data);
        // Flushed after each write so buffered bytes are pushed out before write returns.
        out.flush();
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Both fields are cleared, so a later write fails with "not open" and open can be called
        // again on the same object.
        socket = null;
        out = null;
    }
}
