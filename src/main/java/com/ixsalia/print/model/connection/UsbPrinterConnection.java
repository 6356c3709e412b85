/*
 * Sends print bytes to a USB printer found by its decimal vendor:product ids. open locates the
 * device and asks the system for permission if it is missing; in that case the attempt fails.
 * Otherwise open picks the first bulk OUT endpoint across the device's interfaces, then opens the
 * device and claims that interface. write pushes data through bulkTransfer in chunks, and close
 * releases the interface and device and clears all three handles.
 */
package com.ixsalia.print.model.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * USB 打印机：找到厂商ID:产品ID 对应的设备，用它的批量输出端点发送数据。
 * 没有权限时向系统申请，这一次连接失败，用户允许后再打印即可。
 */
public class UsbPrinterConnection implements PrinterConnection {
    private static final String ACTION_USB_PERMISSION = "com.ixsalia.print.USB_PERMISSION";
    private static final int TRANSFER_TIMEOUT = 5000;
    private static final int CHUNK_SIZE = 16 * 1024;

    private final Context context;
    private final String address;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;

    public UsbPrinterConnection(Context context, String address) {
        // Keeps the application context so the connection does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.address = address;
    }

    @Override
    public void open() throws IOException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new IOException("usb is not supported");
        }
        UsbDevice device = findDevice(manager);
        if (device == null) {
            throw new IOException("usb printer not found: " + address);
        }
        if (!manager.hasPermission(device)) {
            // The permission result is broadcast to this package through an immutable intent.
            // Nothing here waits for that result, so this open throws, and a later print attempt
            // succeeds once the user has granted permission.
            PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE);
            manager.requestPermission(device, intent);
            throw new IOException("no permission for usb printer: " + address);
        }
        // The outer loop stops once an endpoint is found, while the inner break only ends the scan
        // of the current interface. The first bulk OUT endpoint in interface order therefore wins.
        for (int i = 0; i < device.getInterfaceCount() && endpoint == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint ep = candidate.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    endpoint = ep;
                    break;
                }
            }
        }
        if (endpoint == null) {
            throw new IOException("usb printer has no bulk out endpoint: " + address);
        }
        connection = manager.openDevice(device);
        // claimInterface with force true detaches a kernel driver bound to the interface if
        // needed. On failure, close releases whatever was opened.
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            close();
            throw new IOException("usb printer cannot be opened: " + address);
        }
    }

    /**
     * 地址为十进制的 "厂商ID:产品ID"。
     */
    private UsbDevice findDevice(UsbManager manager) {
        // For example, "1155:22304" gives vendor 1155 and product 22304. A missing or extra colon,
        // or a part that is not a number, returns null, which open reports as not found.
        String[] parts = address == null ? new String[0] : address.split(":");
        if (parts.length != 2) {
            return null;
        }
        int vendorId;
        int productId;
        try {
            vendorId = Integer.parseInt(parts[0].trim());
            productId = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (connection == null) {
            throw new IOException("connection is not open");
        }
        int offset = 0;
        while (offset < data.length) {
            // At most 16 KiB go per transfer, and the offset advances by the count actually sent.
            // For example, 40000 bytes go out as 16384, 16384 and 7232.
            int length = Math.min(CHUNK_SIZE, data.length - offset);
            int sent = connection.bulkTransfer(endpoint, data, offset, length, TRANSFER_TIMEOUT);
            // A zero or negative result (error or timeout) aborts the write; without this check
            // the loop would make no progress.
            if (sent <= 0) {
                throw new IOException("usb transfer failed");
            }
            offset += sent;
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            // The interface is released before the device connection is closed.
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpoint = null;
    }
}
