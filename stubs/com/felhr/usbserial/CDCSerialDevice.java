// Stands in for felHR85 UsbSerial's CDCSerialDevice (not served by any registry here): a USB CDC-ACM
// serial port; line settings go to the device with the class requests SET_LINE_CODING and
// SET_CONTROL_LINE_STATE.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

/**
 * Drives a CDC-ACM port. open claims the data interface (and the communication interface when
 * there is one) and takes its bulk endpoints. It then sends the line coding and sets DTR and RTS
 * with the standard CDC class requests. Each setter rewrites its bytes of the coding and resends
 * it; before open the values are only kept, and open sends them.
 */
public class CDCSerialDevice extends UsbSerialDevice {
    private static final int REQTYPE_HOST2DEVICE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_DTR_RTS = 0x03;
    private static final int TIMEOUT = 5000;

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    // baud rate (4 bytes, little endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};

    public CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    static boolean isCdcDevice(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean open() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
                dataInterface = usbInterface;
            }
        }
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        if (controlInterface != null) {
            connection.claimInterface(controlInterface, true);
        }
        inEndpoint = findEndpoint(dataInterface, UsbConstants.USB_DIR_IN);
        outEndpoint = findEndpoint(dataInterface, UsbConstants.USB_DIR_OUT);
        if (inEndpoint == null || outEndpoint == null) {
            return false;
        }
        sendLineCoding();
        control(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null);
        return true;
    }

    @Override
    protected void releaseInterfaces() {
        if (dataInterface != null) {
            connection.releaseInterface(dataInterface);
        }
        if (controlInterface != null) {
            connection.releaseInterface(controlInterface);
        }
    }

    @Override
    public void setBaudRate(int baudRate) {
        lineCoding[0] = (byte) (baudRate & 0xff);
        lineCoding[1] = (byte) (baudRate >> 8 & 0xff);
        lineCoding[2] = (byte) (baudRate >> 16 & 0xff);
        lineCoding[3] = (byte) (baudRate >> 24 & 0xff);
        sendLineCoding();
    }

    @Override
    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        switch (stopBits) {
            case STOP_BITS_15:
                lineCoding[4] = 1;
                break;
            case STOP_BITS_2:
                lineCoding[4] = 2;
                break;
            default:
                lineCoding[4] = 0;
        }
        sendLineCoding();
    }

    @Override
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    @Override
    public void setFlowControl(int flowControl) {
        // CDC-ACM has no flow control request; the device handles its own lines.
    }

    private void sendLineCoding() {
        if (inEndpoint != null) {
            control(SET_LINE_CODING, 0, lineCoding);
        }
    }

    private int control(int request, int value, byte[] data) {
        int index = controlInterface != null ? controlInterface.getId() : 0;
        return connection.controlTransfer(REQTYPE_HOST2DEVICE, request, value, index, data,
                data == null ? 0 : data.length, TIMEOUT);
    }
}
