/*
 * Connects to a USB CDC serial scale through the usbserial library, opening it synchronously and
 * then setting the line parameters. isSupported() lets a caller filter devices first, and
 * connect() needs USB permission already granted. The port field is the only connection state:
 * connect and close set and clear it under the object lock, while read and write copy it into a
 * local before use.
 */
package com.ixsalia.scales.connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.io.IOException;

/**
 * USB 串口秤（USB CDC 串口），9600 8N1。
 */
public class UsbScaleConnection implements ScaleConnection {
    private static final int BAUD_RATE = 9600;

    private final UsbManager usbManager;
    private final UsbDevice device;
    private UsbSerialDevice port;

    public UsbScaleConnection(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    /**
     * 是 USB 串口设备（有 CDC 数据接口）。
     */
    public static boolean isSupported(UsbDevice device) {
        // Returns true at the first interface of the CDC data class; a device without one is
        // rejected.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public synchronized void connect() throws IOException {
        if (port != null) {
            return;
        }
        if (!usbManager.hasPermission(device)) {
            throw new IOException("no permission for usb scale: " + device.getDeviceName());
        }
        // If opening or syncOpen() fails, the device connection is closed and port stays null, so
        // isConnected() stays false.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        UsbSerialDevice serial = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if (serial == null || !serial.syncOpen()) {
            if (connection != null) {
                connection.close();
            }
            throw new IOException("usb scale cannot be opened: " + device.getDeviceName());
        }
        // Line settings are applied only after a successful open and before port is published.
        serial.setBaudRate(BAUD_RATE);
        serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
        serial.setParity(UsbSerialInterface.PARITY_NONE);
        serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
        port = serial;
    }

    @Override
    public synchronized boolean isConnected() {
        return port != null;
    }

    @Override
    public int read(byte[] buffer, int timeoutMillis) throws IOException {
        UsbSerialDevice current = port;
        if (current == null) {
            throw new IOException("usb scale not connected");
        }
        int n = current.syncRead(buffer, timeoutMillis);
        // Any negative result from syncRead becomes 0, so callers see a failure or timeout as no
        // data.
        return Math.max(0, n);
    }

    @Override
    public void write(byte[] data) throws IOException {
        UsbSerialDevice current = port;
        if (current == null) {
            throw new IOException("usb scale not connected");
        }
        current.syncWrite(data, 0);
    }

    @Override
    public synchronized void close() {
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
