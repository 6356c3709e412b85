/*
 * Reads data from a ScaleConnection, turns it into ScaleReading values through a ScaleDecoder, and
 * writes raw bytes back. read and isConnected both try to connect when the connection is down.
 * read closes the connection on an I/O failure, so the next call reconnects. One 256-byte buffer
 * is reused for every read.
 */
package com.ixsalia.scales;

import android.util.Log;

import com.ixsalia.scales.connection.ScaleConnection;
import com.ixsalia.scales.data.ScaleFrame;
import com.ixsalia.scales.data.ScaleReading;
import com.ixsalia.scales.decoder.DecodeException;
import com.ixsalia.scales.decoder.ScaleDecoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 一台电子秤：从连接上读出数据，用解码器解成读数。
 */
public class ScaleDevice {
    private static final String TAG = "ScaleDevice";
    /**
     * Timeout handed to connection.read on each call; ScaleConnection defines its unit.
     */
    private static final int READ_TIMEOUT = 100;

    private final ScaleConnection connection;
    private final ScaleDecoder decoder;
    private final byte[] buffer = new byte[256];

    public ScaleDevice(ScaleConnection connection, ScaleDecoder decoder) {
        this.connection = connection;
        this.decoder = decoder;
    }

    /**
     * 连不上时抛出 IOException。
     */
    public void connect() throws IOException {
        connection.connect();
    }

    /**
     * 没连上时先连一次，看能否连上。
     */
    public boolean isConnected() {
        // A failed connect is only logged; the state returned is read again after the attempt.
        if (!connection.isConnected()) {
            try {
                connection.connect();
            } catch (IOException e) {
                Log.w(TAG, "scale not connected", e);
            }
        }
        return connection.isConnected();
    }

    /**
     * 读一次，新的读数在前；秤连不上或读出错时为一个出错读数（值为 Double.MIN_VALUE），
     * 这次没有收到完整的一帧时为空列表。
     */
    public ArrayList<ScaleReading> read() {
        ArrayList<ScaleReading> readings = new ArrayList<>();
        try {
            if (!connection.isConnected()) {
                connection.connect();
            }
            int n = connection.read(buffer, READ_TIMEOUT);
            // A count of zero or less means nothing arrived within the timeout, which gives the
            // empty list.
            if (n <= 0) {
                return readings;
            }
            // Bytes are decoded as US-ASCII before parsing.
            ArrayList<? extends ScaleFrame> frames = decoder.decode(new String(buffer, 0, n, StandardCharsets.US_ASCII));
            // Walks backwards so the newest frame comes first and skips frames that are not
            // readings; frames [A reading, B other, C reading] give [C, A].
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i) instanceof ScaleReading) {
                    readings.add((ScaleReading) frames.get(i));
                }
            }
        } catch (IOException e) {
            // Closing here makes the next read connect again first.
            connection.close();
            readings.add(ScaleReading.error(e.getMessage()));
        } catch (DecodeException e) {
            // Undecodable data is logged and gives an empty list, since decode threw before any
            // reading was added.
            Log.w(TAG, "scale data not decoded", e);
        }
        return readings;
    }

    public void write(byte[] data) throws IOException {
        connection.write(data);
    }

    public void release() {
        connection.close();
    }
}
