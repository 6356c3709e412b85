/*
 * Talks to a scale wired to a board serial port by opening its device file twice, once for reading
 * and once for writing. connect() must succeed before read() or write(), which otherwise throw.
 * connect, isConnected and close are synchronized and share the two stream fields, while read and
 * write copy a field into a local first. The baud rate and flags are only kept for the error
 * message.
 */
package com.ixsalia.scales.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 接在主板串口上的秤：读写串口设备文件（如 /dev/ttyS1）。波特率由系统给串口设好，这里只记下。
 */
public class FileScaleConnection implements ScaleConnection {
    private final File device;
    private final int baudRate;
    private final int flags;
    private FileInputStream input;
    private FileOutputStream output;

    public FileScaleConnection(File device, int baudRate, int flags) {
        this.device = device;
        this.baudRate = baudRate;
        this.flags = flags;
    }

    @Override
    public synchronized void connect() throws IOException {
        // Repeated connect() calls do nothing while both streams are open.
        if (isConnected()) {
            return;
        }
        if (!device.exists() || !device.canRead()) {
            throw new IOException("serial port not available: " + device + " (" + baudRate + " baud, flags " + flags + ")");
        }
        FileInputStream in = new FileInputStream(device);
        try {
            output = new FileOutputStream(device);
        } catch (IOException e) {
            // If the output side fails, the input already opened is closed and the original error
            // rethrown; input stays null, so isConnected() reports false.
            try {
                in.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        input = in;
    }

    @Override
    public synchronized boolean isConnected() {
        return input != null && output != null;
    }

    @Override
    public int read(byte[] buffer, int timeoutMillis) throws IOException {
        FileInputStream in = input;
        if (in == null) {
            throw new IOException("not connected: " + device);
        }
        // Polls available() every 10 ms until data arrives or the deadline passes. With
        // timeoutMillis 0 and nothing buffered it returns 0 at once, and an interrupt restores the
        // flag and also returns 0.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (in.available() <= 0) {
            if (System.currentTimeMillis() >= end) {
                return 0;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return in.read(buffer);
    }

    @Override
    public void write(byte[] data) throws IOException {
        FileOutputStream out = output;
        if (out == null) {
            throw new IOException("not connected: " + device);
        }
        out.write(data);
        out.flush();
    }

    @Override
    public synchronized void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException ignored) {
        }
        // Both fields are cleared even if closing failed, so a later connect() opens fresh
        // streams.
        input = null;
        output = null;
    }
}
