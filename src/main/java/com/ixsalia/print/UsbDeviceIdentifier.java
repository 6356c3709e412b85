/*
 * Sorts USB devices into the TYPE_ codes by their interface classes, then falls back to a
 * vendor-ID check for serial adapters. The result goes into a DeviceInfo with the IDs and a
 * display name. The public identify classifies either one given device or every attached device,
 * and posts each result separately to the UI thread. The private static identify does the
 * classification and holds no state.
 */
package com.ixsalia.print;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.ixsalia.print.util.UiThreadUtil;

/**
 * 认出接入的 USB 设备是什么：打印机（打印机类接口）、串口设备（CDC 或常见的 USB 转串口芯片，
 * 电子秤、客显、刷卡器等）、键盘类设备（扫码枪、刷卡器）或其他。
 */
public class UsbDeviceIdentifier {
    /**
     * These are the codes that DeviceInfo.getType returns. TYPE_OTHER is the starting value, kept
     * when no interface or vendor rule matches.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_PRINTER = 1;
    public static final int TYPE_SERIAL = 2;
    public static final int TYPE_HID = 3;

    // 常见 USB 转串口芯片的厂商：FTDI、Silicon Labs CP210x、Prolific PL2303、沁恒 CH34x
    private static final int[] SERIAL_VENDORS = {0x0403, 0x10C4, 0x067B, 0x1A86};

    private static UsbDeviceIdentifier instance;

    private final Context context;

    private UsbDeviceIdentifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UsbDeviceIdentifier getInstance(Context context) {
        // A call with a different application context replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UsbDeviceIdentifier(context);
        }
        return instance;
    }

    /**
     * 在主线程回调认出的结果；device 为 null 时（应用自己发的接入广播）逐个认当前接着的设备。
     */
    public void identify(UsbDevice device, Callback callback) {
        if (device != null) {
            DeviceInfo info = identify(device);
            UiThreadUtil.runOnUiThread(() -> callback.onIdentified(info));
            return;
        }
        // Each attached device produces its own callback. When the USB service is unavailable or
        // nothing is attached, the callback is never called.
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return;
        }
        for (UsbDevice attached : manager.getDeviceList().values()) {
            DeviceInfo info = identify(attached);
            UiThreadUtil.runOnUiThread(() -> callback.onIdentified(info));
        }
    }

    private static DeviceInfo identify(UsbDevice device) {
        int type = TYPE_OTHER;
        // A printer interface decides at once and stops the scan. A CDC or COMM interface sets
        // serial even over an earlier HID, and HID applies only while nothing else has matched.
        // For example, HID then CDC gives serial, and CDC then printer gives printer.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int interfaceClass = device.getInterface(i).getInterfaceClass();
            if (interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                type = TYPE_PRINTER;
                break;
            }
            if (interfaceClass == UsbConstants.USB_CLASS_CDC_DATA || interfaceClass == UsbConstants.USB_CLASS_COMM) {
                type = TYPE_SERIAL;
            } else if (interfaceClass == UsbConstants.USB_CLASS_HID && type == TYPE_OTHER) {
                type = TYPE_HID;
            }
        }
        // The vendor check runs only when no printer or serial interface was found. A device
        // exposing only HID, whose vendor ID is in SERIAL_VENDORS, is reported as serial.
        if (type == TYPE_OTHER || type == TYPE_HID) {
            for (int vendor : SERIAL_VENDORS) {
                if (device.getVendorId() == vendor) {
                    type = TYPE_SERIAL;
                    break;
                }
            }
        }
        // A null or blank product name falls back to the device path name from the system, so name
        // is never null.
        String name = device.getProductName();
        if (name == null || name.trim().isEmpty()) {
            name = device.getDeviceName();
        }
        return new DeviceInfo(type, device.getVendorId(), device.getProductId(), name);
    }

    public interface Callback {
        void onIdentified(DeviceInfo deviceInfo);
    }

    public static class DeviceInfo {
        private final int type;
        private final int vendorId;
        private final int productId;
        private final String name;

        public DeviceInfo(int type, int vendorId, int productId, String name) {
            this.type = type;
            this.vendorId = vendorId;
            this.productId = productId;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public int getVendorId() {
            return vendorId;
        }

        public int getProductId() {
            return productId;
        }

        public String getName() {
            return name;
        }

        /**
         * USB 打印机的地址写法：十进制的 "厂商ID:产品ID"。
         */
        public String getAddress() {
            // For example, vendor 1234 and product 5678 give "1234:5678". This is the same text
            // CardReaderHelper builds when it matches a USB reader's address.
            return vendorId + ":" + productId;
        }
    }
}
