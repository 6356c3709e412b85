/*
 * Reads card numbers from a USB keyboard-style reader on a background thread. init must run first
 * to store the application context, the duplicate interval and the callback. start picks the first
 * permitted device with a HID interface that has an interrupt IN endpoint, and runs readLoop on
 * its own thread. readLoop claims the interface, turns key reports into digits and, on Enter,
 * hands the number to onCardRead, which drops repeats and posts delivery to the main thread. stop
 * clears readThread, which the loop checks on every pass.
 */
package com.ixsalia.member;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

/**
 * USB 刷会员卡：读取接在 USB 上的读卡器（HID 键盘式），把读到的卡号以广播
 * "action_usb_card_read_once"（附加 "extra_card_read_number"）发出，并回调 {@link Callback}。
 * <p>
 * 读卡器每刷一次卡送出一串数字按键并以回车结束。interval 毫秒内重复读到同一张卡只算一次。
 */
public class MemberHelper {
    public static final String ACTION_CARD_READ = "action_usb_card_read_once";
    public static final String EXTRA_CARD_NUMBER = "extra_card_read_number";
    private static final int USB_CLASS_HID = UsbConstants.USB_CLASS_HID;

    /**
     * 读到卡号，在主线程回调
     */
    public interface Callback {
        void onCardRead(String cardNo);
    }

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly built instance.
     */
    private static volatile MemberHelper instance;

    private Context context;
    private long interval;
    @Nullable
    private Callback callback;
    @Nullable
    private volatile Thread readThread;
    private String lastCard;
    private long lastCardTime;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MemberHelper() {
    }

    public static MemberHelper getInstance() {
        if (instance == null) {
            synchronized (MemberHelper.class) {
                if (instance == null) {
                    instance = new MemberHelper();
                }
            }
        }
        return instance;
    }

    /**
     * @param interval 同一张卡重复读取的间隔（毫秒）
     * @param callback 可为空，为空时只发广播
     */
    public void init(Context context, long interval, @Nullable Callback callback) {
        this.context = context.getApplicationContext();
        this.interval = interval;
        this.callback = callback;
    }

    /**
     * 已接上读卡器（HID 设备）并已取得 USB 权限
     */
    public static boolean isUsbReaderEnabled(Context context) {
        return findReader((UsbManager) context.getSystemService(Context.USB_SERVICE)) != null;
    }

    @Nullable
    private static UsbDevice findReader(@Nullable UsbManager usbManager) {
        if (usbManager == null) {
            return null;
        }
        // Returns the first device in the map that has a usable input interface and permission.
        // Devices without permission are skipped, and no permission is requested for them.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (findInputInterface(device) != null && usbManager.hasPermission(device)) {
                return device;
            }
        }
        return null;
    }

    @Nullable
    private static UsbInterface findInputInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == USB_CLASS_HID && findInputEndpoint(usbInterface) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    @Nullable
    private static UsbEndpoint findInputEndpoint(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * 开始读卡；已在读时不重复开始
     */
    public synchronized void start() {
        // Without init there is no context, and a non-null readThread means reading is already
        // running.
        if (context == null || readThread != null) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findReader(usbManager);
        if (device == null) {
            return;
        }
        Thread thread = new Thread(() -> readLoop(usbManager, device), "usb-card-reader");
        readThread = thread;
        thread.start();
    }

    /**
     * 停止读卡
     */
    public synchronized void stop() {
        Thread thread = readThread;
        // readThread is cleared before the interrupt so that the loop's identity check fails on
        // its next pass.
        readThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * 停止读卡并释放回调
     */
    public void close() {
        // A post that is already queued reads callback only when it runs, so after close it just
        // sends the broadcast.
        stop();
        callback = null;
    }

    private void readLoop(UsbManager usbManager, UsbDevice device) {
        UsbInterface usbInterface = findInputInterface(device);
        UsbEndpoint endpoint = usbInterface == null ? null : findInputEndpoint(usbInterface);
        UsbDeviceConnection connection = endpoint == null ? null : usbManager.openDevice(device);
        // If no endpoint is found or the device cannot be opened, readThread is cleared so a later
        // start can try again.
        if (connection == null) {
            readThread = null;
            return;
        }
        try {
            if (!connection.claimInterface(usbInterface, true)) {
                readThread = null;
                return;
            }
            byte[] report = new byte[endpoint.getMaxPacketSize()];
            StringBuilder cardNo = new StringBuilder();
            int lastKey = 0;
            while (readThread == Thread.currentThread()) {
                // The 500 ms timeout makes the loop recheck readThread at least every half second.
                // Timeouts and short reports are skipped.
                int length = connection.bulkTransfer(endpoint, report, report.length, 500);
                if (length < 3) {
                    continue;
                }
                // 键盘报告：第 3 个字节为按下的键，0 为全部松开
                int key = report[2] & 0xFF;
                // Repeated reports of a held key add only one digit. A card with two equal digits
                // in a row, such as 11, needs the release report 0 between them, which resets
                // lastKey.
                if (key == lastKey) {
                    continue;
                }
                lastKey = key;
                // Any key other than Enter or a digit, such as a letter, is dropped without ending
                // the card.
                if (key == 0x28 || key == 0x58) {
                    // 回车：一张卡读完
                    if (cardNo.length() > 0) {
                        onCardRead(cardNo.toString());
                        cardNo.setLength(0);
                    }
                } else if (key >= 0x1E && key <= 0x27) {
                    // Codes 0x1E to 0x26 map to '1' to '9', and 0x27 maps to '0'. For example,
                    // 0x20 gives '1' plus 2, which is '3'.
                    cardNo.append(key == 0x27 ? '0' : (char) ('1' + key - 0x1E));
                } else if (key >= 0x59 && key <= 0x62) {
                    // 小键盘数字
                    cardNo.append(key == 0x62 ? '0' : (char) ('1' + key - 0x59));
                }
            }
        } finally {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
    }

    private void onCardRead(String cardNo) {
        long now = System.currentTimeMillis();
        // A number equal to the last accepted one is dropped if it arrives within interval ms.
        // With interval 2000, reads at 0 and 1500 ms give one card and a read at 2500 ms gives a
        // second, because only accepted reads move lastCardTime.
        if (cardNo.equals(lastCard) && now - lastCardTime < interval) {
            return;
        }
        lastCard = cardNo;
        lastCardTime = now;
        mainHandler.post(() -> {
            Callback listener = callback;
            if (listener != null) {
                listener.onCardRead(cardNo);
            }
            if (context != null) {
                context.sendBroadcast(new Intent(ACTION_CARD_READ).putExtra(EXTRA_CARD_NUMBER, cardNo));
            }
        });
    }
}
