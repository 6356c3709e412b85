/*
 * Sends print bytes to a network printer over a plain TCP socket at host:port. The order is open,
 * any number of writes, then close. close can be repeated and resets the fields, so the same
 * object can be opened again.
 */
package com.ixsalia.print.model.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 网络打印机：TCP 直连打印端口（通常 9100），写入的数据即打印数据。
 */
public class NetPrinterConnection implements PrinterConnection {
    /**
     * In milliseconds; used for the connect attempt and also as the socket read timeout.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    private final String host;
    private final int port;
    private Socket socket;
    private OutputStream out;

    public NetPrinterConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void open() throws IOException {
        // Rejected before any socket is created, so this path leaves nothing to close.
        if (host == null || host.isEmpty()) {
            throw new IOException("printer address is empty");
        }
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        socket.setSoTimeout(CONNECT_TIMEOUT);
        out = socket.getOutputStream();
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("connection is not open");
        }
        out.write(data);
        out.flush();
    }

    @Override
    public void close() {
        if (socket != null) {
            try {
                // 先半关闭输出，让打印机收完数据
                socket.shutdownOutput();
            } catch (IOException ignored) {
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
