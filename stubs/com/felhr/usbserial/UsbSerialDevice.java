// Stands in for felHR85 UsbSerial's UsbSerialDevice (not served by any registry here): a serial port
// over a USB device, read and written through the device's bulk endpoints with Android's USB host
// API. Only USB CDC-ACM devices get a driver (CDCSerialDevice); for others createUsbSerialDevice
// answers null, as the library does for devices it has no driver for.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public abstract class UsbSerialDevice implements UsbSerialInterface {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;

    private volatile ReadThread readThread;
    private volatile UsbReadCallback readCallback;
    private volatile boolean syncMode;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        if (CDCSerialDevice.isCdcDevice(device)) {
            return new CDCSerialDevice(device, connection);
        }
        return null;
    }

    /** Opens the port (claims the interfaces, finds the endpoints); false when that fails. */
    public abstract boolean open();

    /** Opens the port for syncRead and syncWrite, not for read(callback); false when that fails. */
    public boolean syncOpen() {
        syncMode = true;
        return open();
    }

    public void close() {
        ReadThread thread = readThread;
        readThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        releaseInterfaces();
        connection.close();
    }

    protected abstract void releaseInterfaces();

    public abstract void setBaudRate(int baudRate);

    public abstract void setDataBits(int dataBits);

    public abstract void setStopBits(int stopBits);

    public abstract void setParity(int parity);

    public abstract void setFlowControl(int flowControl);

    /** Line-state callbacks; a CDC port has no way to report these lines, so they never fire. */
    public void getCTS(UsbCTSCallback ctsCallback) {
    }

    public void getDSR(UsbDSRCallback dsrCallback) {
    }

    /** Starts a thread that reads the port and hands each chunk to the callback; -1 after syncOpen. */
    public int read(UsbReadCallback callback) {
        if (syncMode) {
            return -1;
        }
        readCallback = callback;
        if (readThread == null && inEndpoint != null) {
            readThread = new ReadThread();
            readThread.start();
        }
        return 0;
    }

    /**
     * Reads once, waiting up to timeout ms (0 waits without limit); the number of bytes read, or -1
     * (also on a port opened with open(), which is for read(callback)).
     */
    public int syncRead(byte[] buffer, int timeout) {
        if (!syncMode || inEndpoint == null) {
            return -1;
        }
        return connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout);
    }

    /** Writes once, waiting up to timeout ms (0 waits without limit); the number of bytes written, or -1. */
    public int syncWrite(byte[] buffer, int timeout) {
        if (outEndpoint == null) {
            return -1;
        }
        return connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout);
    }

    protected static UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    private final class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[Math.max(64, inEndpoint.getMaxPacketSize())];
            while (readThread == this && !isInterrupted()) {
                int n = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 200);
                UsbReadCallback callback = readCallback;
                if (n > 0 && callback != null) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    callback.onReceivedData(data);
                }
            }
        }
    }
}
