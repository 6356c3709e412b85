/*
 * Keeps one ReaderConnection thread per reader in a concurrent map keyed by
 * CardReader.getIdentifier. connect starts either a USB serial or a Bluetooth RFCOMM thread, and
 * both feed received bytes to onBytes. onBytes splits them into trimmed printable-ASCII lines and
 * posts each non-empty line to every listener on the UI thread. A thread that fails or loses its
 * device closes itself and stays in the map until the next connect for that reader replaces it.
 * Listeners stay registered until their owner removes them.
 */
package com.ixsalia.print.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.ixsalia.print.util.UiThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接读卡器并读出卡号：每台读卡器一个读线程，读到以回车或换行结束的一行就是一个卡号，
 * 在主线程交给登记的监听者（如选择会员对话框）。连接断开后 isConnected 为 false，再 connect 即重连。
 */
public class CardReaderHelper {
    private static final String TAG = "CardReaderHelper";
    /**
     * The Serial Port Profile service UUID, used to open an RFCOMM socket to the reader.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static CardReaderHelper instance;

    private final Context context;
    /**
     * Entries are only added or replaced by connect, never removed, so a finished thread stays
     * here until the next connect.
     */
    private final Map<String, ReaderConnection> connections = new ConcurrentHashMap<>();
    private final List<CardReadListener> listeners = new CopyOnWriteArrayList<>();

    private CardReaderHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CardReaderHelper getInstance(Context context) {
        // A new instance starts with an empty connection map and listener list.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new CardReaderHelper(context);
        }
        return instance;
    }

    public boolean isConnected(CardReader reader) {
        ReaderConnection connection = connections.get(reader.getIdentifier());
        // connected turns true only after the port or socket is open. A thread that is still
        // connecting therefore reports false.
        return connection != null && connection.connected;
    }

    /**
     * 在后台连接，已在连接或已连上时不重复连接。
     */
    public void connect(CardReader reader) {
        ReaderConnection current = connections.get(reader.getIdentifier());
        // A thread that is still connecting or reading blocks a second connect. Only a finished
        // thread, whether it failed or was closed, gets replaced.
        if (current != null && current.isAlive()) {
            return;
        }
        ReaderConnection connection = reader.getType() == CardReader.TYPE_BLUETOOTH
                ? new BluetoothConnection(reader) : new UsbConnection(reader);
        connections.put(reader.getIdentifier(), connection);
        connection.start();
    }

    /**
     * 这个产品 ID 的 USB 设备拔出了：断开接在上面的读卡器。
     */
    public void onUsbDeviceDetached(int productId) {
        // Only the product ID is compared, after a colon. productId 5678 closes readers at
        // "1234:5678" or "9999:5678", but not "1234:15678". close only stops the thread; the entry
        // stays in the map.
        for (ReaderConnection connection : connections.values()) {
            CardReader reader = connection.reader;
            if (reader.getType() == CardReader.TYPE_USB && reader.getAddress() != null
                    && reader.getAddress().endsWith(":" + productId)) {
                connection.close();
            }
        }
    }

    public void addListener(CardReadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CardReadListener listener) {
        listeners.remove(listener);
    }

    private void dispatch(String cardNo) {
        // One runnable is posted per card number. The copy-on-write list means this loop sees the
        // listeners present when it runs, even if one removes itself meanwhile.
        UiThreadUtil.runOnUiThread(() -> {
            for (CardReadListener listener : listeners) {
                listener.onCardRead(cardNo);
            }
        });
    }

    public interface CardReadListener {
        void onCardRead(String cardNo);
    }

    /**
     * 一台读卡器的连接和读线程：把收到的字节拼成行，每行一个卡号。
     */
    private abstract class ReaderConnection extends Thread {
        final CardReader reader;
        /**
         * volatile because the reading thread sets it while isConnected and close read or clear it
         * from other threads.
         */
        volatile boolean connected;
        /**
         * Used only by the reading thread, it carries a partial card number across reads. For
         * example, "12" followed by "34\r" dispatches "1234".
         */
        private final StringBuilder line = new StringBuilder();

        ReaderConnection(CardReader reader) {
            super("card-reader-" + reader.getIdentifier());
            setDaemon(true);
            this.reader = reader;
        }

        void onBytes(byte[] data, int length) {
            // Bytes outside printable ASCII, including tabs and other control characters, are
            // dropped. A "\r\n" pair yields one number, because the second terminator meets an
            // empty line and is skipped.
            String text = new String(data, 0, length, StandardCharsets.US_ASCII);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\r' || c == '\n') {
                    String cardNo = line.toString().trim();
                    line.setLength(0);
                    if (!cardNo.isEmpty()) {
                        dispatch(cardNo);
                    }
                } else if (c >= 0x20 && c < 0x7F) {
                    line.append(c);
                }
            }
        }

        abstract void close();
    }

    private class UsbConnection extends ReaderConnection {
        private volatile UsbSerialDevice port;

        UsbConnection(CardReader reader) {
            super(reader);
        }

        @Override
        public void run() {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // The device must be attached and already permitted; no permission is requested here.
            // Returning early leaves connected false, so isConnected stays false and a later
            // connect starts a new thread.
            UsbDevice device = manager == null ? null : findDevice(manager);
            if (device == null || !manager.hasPermission(device)) {
                Log.w(TAG, "card reader not available: " + reader);
                return;
            }
            UsbDeviceConnection usbConnection = manager.openDevice(device);
            // When no serial driver can be created or the port fails to open, the raw device
            // connection is closed before returning.
            port = UsbSerialDevice.createUsbSerialDevice(device, usbConnection);
            if (port == null || !port.syncOpen()) {
                Log.w(TAG, "card reader cannot be opened: " + reader);
                if (usbConnection != null) {
                    usbConnection.close();
                }
                return;
            }
            // The line is set to 8 data bits, 1 stop bit, no parity and no flow control, at the
            // reader's baud rate.
            port.setBaudRate(reader.getBaudRate());
            port.setDataBits(UsbSerialInterface.DATA_BITS_8);
            port.setStopBits(UsbSerialInterface.STOP_BITS_1);
            port.setParity(UsbSerialInterface.PARITY_NONE);
            port.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            connected = true;
            byte[] buffer = new byte[64];
            // syncRead waits at most 500 ms, so the loop rechecks connected and port at least that
            // often, which lets close end it. A zero result just loops. A negative result ends the
            // loop only when the device is no longer listed.
            while (connected) {
                // A local copy is taken because close can set port to null from another thread
                // between the check and the read.
                UsbSerialDevice current = port;
                if (current == null) {
                    break;
                }
                int n = current.syncRead(buffer, 500);
                if (n > 0) {
                    onBytes(buffer, n);
                } else if (n < 0 && findDevice(manager) == null) {
                    break;
                }
            }
            // Reached after close from outside or after a break. Calling close again is harmless
            // because port is already null.
            close();
        }

        private UsbDevice findDevice(UsbManager manager) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if ((device.getVendorId() + ":" + device.getProductId()).equals(reader.getAddress())) {
                    return device;
                }
            }
            return null;
        }

        @Override
        void close() {
            connected = false;
            // port is swapped to null before closing so the read loop sees null and stops. A
            // second call finds null and does nothing.
            UsbSerialDevice current = port;
            port = null;
            if (current != null) {
                current.close();
            }
        }
    }

    private class BluetoothConnection extends ReaderConnection {
        private BluetoothSocket socket;

        BluetoothConnection(CardReader reader) {
            super(reader);
        }

        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no adapter or Bluetooth switched off, the thread ends without connecting and
            // connected stays false.
            if (adapter == null || !adapter.isEnabled()) {
                Log.w(TAG, "bluetooth is off, card reader not connected: " + reader);
                return;
            }
            try {
                // An invalid address, missing Bluetooth permission or a failed connect lands in
                // the catch. A stream end (-1), or an IOException after close shuts the socket
                // from another thread, also ends the read loop.
                BluetoothDevice device = adapter.getRemoteDevice(reader.getAddress());
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                connected = true;
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[64];
                int n;
                while (connected && (n = input.read(buffer)) != -1) {
                    onBytes(buffer, n);
                }
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "card reader disconnected: " + reader, e);
            } finally {
                // Runs on every exit path, so connected is reset and the socket released whether
                // the loop ended normally or by exception.
                close();
            }
        }

        @Override
        void close() {
            connected = false;
            // socket is cleared before closing so a repeated close does nothing.
            BluetoothSocket current = socket;
            socket = null;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
