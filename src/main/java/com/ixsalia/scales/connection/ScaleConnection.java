/*
 * Shared by the serial-file and USB scale connections: connect first, read returns 0 when nothing
 * arrives, close releases the port.
 */
package com.ixsalia.scales.connection;

import java.io.IOException;

/**
 * 到电子秤的串口连接。
 */
public interface ScaleConnection {
    void connect() throws IOException;

    boolean isConnected();

    /**
     * 读一次，最多等 timeoutMillis；返回读到的字节数，没有数据时为 0。
     */
    int read(byte[] buffer, int timeoutMillis) throws IOException;

    void write(byte[] data) throws IOException;

    void close();
}
