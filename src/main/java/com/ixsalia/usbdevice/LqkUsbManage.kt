/*
 * Asks Android for permission to use each attached USB device that lacks it, and tells the card
 * reader helper when a device is removed. start switches the manager on and requests permission
 * for devices already present. Later attach events request again only after start has run. Each
 * request carries a broadcast PendingIntent for ACTION_USB_PERMISSION limited to this app's
 * package.
 */
package com.ixsalia.usbdevice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import com.ixsalia.basic.RootApplication
import com.ixsalia.print.cardreader.CardReaderHelper

/**
 * USB 外设管理：接着的 USB 设备还没有使用权限的，向系统申请；用户允许后系统发出
 * com.ixsalia.USB_PERMISSION 广播，收银界面据此刷新 USB 状态。设备拔出时断开接在上面的读卡器。
 */
object LqkUsbManage {
    private const val TAG = "LqkUsbManage"
    private const val ACTION_USB_PERMISSION = "com.ixsalia.USB_PERMISSION"

    /**
     * Set by start and never cleared; attach events before start are ignored.
     */
    private var started = false

    /**
     * 开始管理：为当前接着的设备申请权限。
     */
    @Synchronized
    fun start() {
        started = true
        requestPermissions()
    }

    /**
     * 有设备接入：为新设备申请权限。
     */
    @Synchronized
    fun onDeviceAttached() {
        if (started) {
            requestPermissions()
        }
    }

    /**
     * 设备拔出：断开这个产品 ID 的设备上的读卡器。
     */
    fun onDeviceDetached(productId: Int) {
        Log.d(TAG, "usb device detached, productId=$productId")
        CardReaderHelper.getInstance(RootApplication.getInstance()).onUsbDeviceDetached(productId)
    }

    private fun requestPermissions() {
        val context: Context = RootApplication.getInstance()
        // Returns quietly if the USB service cannot be obtained.
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
        for (device in manager.deviceList.values) {
            // Every call rescans all attached devices, so a device still waiting for an answer is
            // asked again.
            if (!manager.hasPermission(device)) {
                // The product ID serves as the request code, so devices with different product IDs
                // get separate PendingIntents.
                val intent = PendingIntent.getBroadcast(context, device.productId,
                        Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)
                manager.requestPermission(device, intent)
            }
        }
    }
}
