/*
 * Finds a USB device, asks for permission to use it, opens it as a 9600-baud serial port and reads
 * scale frames from it on a background thread. Progress and failures are announced as broadcasts
 * with fixed action strings. One receiver handles the permission result, device attach and device
 * detach. The connected flag and the serialPort field are shared between the receiver, the connect
 * thread and the reader thread; detaching or destroying the service closes the port and clears
 * connected, which ends the reader loop.
 */
package com.ixsalia.main.scale;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.felhr.usbserial.CDCSerialDevice;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.ixsalia.scales.data.ScaleFrame;
import com.ixsalia.scales.decoder.DecodeException;
import com.ixsalia.scales.decoder.DecoderFactory;
import com.ixsalia.scales.decoder.ScaleDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbService extends Service {

    /**
     * The action of the permission broadcast; registerUsbReceiver listens for it and
     * requestUsbPermission puts it in the pending intent.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public static final String ACTION_USB_READY = "com.felhr.connectivityservices.USB_READY";
    /**
     * Equal to the system detach action that the filter registers, so detach broadcasts match this
     * comparison.
     */
    public static final String ACTION_USB_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";

    private IBinder binder = new UsbBinder();
    private Context context;
    private Handler mHandler;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbSerialDevice serialPort;
    /**
     * Volatile because the connect thread sets it, the receiver clears it, and the reader thread
     * checks it on every pass.
     */
    private volatile boolean connected;
    /**
     * Created once per service and used by the reader thread to turn received text into frames.
     */
    private ScaleDecoder decoder = DecoderFactory.create();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        this.context = this;
        connected = false;

        // Registered before the device search, so the permission result triggered by findUsbDevice
        // is not missed.
        registerUsbReceiver();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findUsbDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        // Closes the port only if opening it had succeeded; clearing connected then ends the
        // reader loop.
        if (connected)
            serialPort.close();
        connected = false;
    }

    public class UsbBinder extends Binder {
    }

    /**
     * Takes no action; incoming data is handled by SerialReaderThread through syncRead instead.
     */
    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] data) {

        }
    };

    // CTS: clearToSend
    private UsbSerialInterface.UsbCTSCallback ctsCallback = new UsbSerialInterface.UsbCTSCallback() {
        @Override
        public void onCTSChanged(boolean state) {
            // Sends message 1 on each CTS change, and only when a handler is present; the new
            // state is not included.
            if (mHandler != null) {
                mHandler.obtainMessage(1).sendToTarget();
            }
        }
    };

    // DSR: dataSetReady
    private UsbSerialInterface.UsbDSRCallback dsrCallback = new UsbSerialInterface.UsbDSRCallback() {
        @Override
        public void onDSRChanged(boolean state) {
            if (mHandler != null) {
                // Sends message 2 on each DSR change, again without the state and only when a
                // handler is present.
                mHandler.obtainMessage(2).sendToTarget();
            }
        }
    };

    /**
     * Handles three events: on permission granted it opens the chosen device and connects on a new
     * thread; on attach it searches again while not connected; on detach it closes the port and
     * clears connected.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ACTION_USB_PERMISSION)) {
                Bundle extras = intent.getExtras();
                boolean granted = extras.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
                    // Uses the device kept by findUsbDevice. SerialConnectThread then uses this
                    // connection, so the port is built off the main thread.
                    usbConnection = usbManager.openDevice(usbDevice);
                    new SerialConnectThread().start();
                } else {
                    context.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
                }
            }

            // Ignored while a port is open, so attaching a second device does not replace the
            // current one.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (!connected)
                    findUsbDevice();
            }

            if (action.equals(ACTION_USB_DETACHED)) {
                context.sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                if (connected)
                    serialPort.close();

                connected = false;
            }
        }
    };

    private void requestUsbPermission() {
        // Request code 0 with no flags; the answer arrives at usbReceiver as an
        // ACTION_USB_PERMISSION broadcast.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        usbManager.requestPermission(usbDevice, mPendingIntent);
    }


    private void registerUsbReceiver() {
        IntentFilter mUsbIntentFilter = new IntentFilter();
        mUsbIntentFilter.addAction(ACTION_USB_PERMISSION);
        mUsbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        registerReceiver(usbReceiver, mUsbIntentFilter);
    }

    /**
     * Asks permission for the first listed device that passes the id filter and stops searching
     * there. If none passes, or none is attached, it broadcasts NO_USB and leaves usbDevice null.
     */
    private void findUsbDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            boolean keep = true;
            Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();

            while (iterator.hasNext() && keep) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                usbDevice = entry.getValue();
                int deviceVendorId = usbDevice.getVendorId();
                int deviceProductId = usbDevice.getProductId();

                // A device is skipped if its vendor id is 0x1d6b or its product id is 1, 2 or 3.
                // Example: vendor 0x0403 with product 0x6001 passes, while vendor 0x1d6b with any
                // product is skipped.
                if (deviceVendorId != 0x1d6b && deviceProductId != 0x0001 && deviceProductId != 0x0002 && deviceProductId != 0x0003) {
                    // There is a device connected to our Android device. Ask for permission to open it.
                    requestUsbPermission();
                    keep = false;
                } else {
                    usbConnection = null;
                    usbDevice = null;
                }
            }

            if (keep) {
                Intent intent = new Intent("com.felhr.usbservice.NO_USB");
                sendBroadcast(intent);
            }
        } else {
            // There is no USB devices connected
            Intent intent = new Intent("com.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it, and start
        // commands do nothing else.
        return Service.START_NOT_STICKY;
    }


    /**
     * Builds a serial device for the chosen USB device and opens it for synchronous reads; each
     * outcome is announced with its own broadcast.
     */
    private class SerialConnectThread extends Thread {

        @Override
        public void run() {
            serialPort = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbConnection);

            if (serialPort != null) {
                // connected is set only after a successful open, which is what lets the reader
                // loop and the close calls elsewhere go ahead.
                if (serialPort.syncOpen()) { // Open Serial Port for syncRead

                    connected = true;
                    // Fixed line settings: 9600 baud, 8 data bits, 1 stop bit, parity 0 and flow
                    // control 0.
                    serialPort.setBaudRate(9600);
                    serialPort.setDataBits(8);
                    serialPort.setStopBits(1);
                    serialPort.setParity(0);
                    serialPort.setFlowControl(0);
                    serialPort.read(readCallback); // Refused after syncOpen; the reader thread reads
                    // Set USB status change listeners
                    serialPort.getCTS(ctsCallback);
                    serialPort.getDSR(dsrCallback);
                    // Start Thread to read data
                    new SerialReaderThread().start();
                    Intent intent = new Intent(ACTION_USB_READY);
                    context.sendBroadcast(intent);

                } else {

                    // A failed open reports a different action for CDC devices than for other
                    // drivers.
                    if (serialPort instanceof CDCSerialDevice) {
                        Intent i = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                        context.sendBroadcast(i);
                    } else {
                        Intent i = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                        context.sendBroadcast(i);
                    }
                }
            } else {
                // No driver
                Intent i = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Polls the port every 400 ms, decodes each chunk and sends the newest frame to the handler as
     * message 3.
     */
    private class SerialReaderThread extends Thread {

        @Override
        public void run() {
            // Reads until its port is closed (detached, service destroyed) or replaced by a new one
            UsbSerialDevice port = serialPort;
            while (connected && port == serialPort) {
                 // Reads up to 100 bytes per pass; only the n bytes actually read are copied and
                 // turned into text with the default charset.
                 byte[] buffer =  new byte[100];
                 int n = serialPort.syncRead(buffer, 0);
                 if (n > 0) {
                     byte[] received = new byte[n];
                     System.arraycopy(buffer, 0, received, 0, n);
                     String msg = new String(received);
                     ScaleFrame frame = null;
                     try {
                         // When one chunk decodes into several frames, only the last is kept; for
                         // example, 3 frames give frames.get(2).
                         ArrayList<? extends ScaleFrame> frames = decoder.decode(msg);
                         if (frames.size() > 0) {
                             frame = frames.get(frames.size() - 1);
                         }
                     } catch (DecodeException e) {
                         e.printStackTrace();
                     }

                     // A decode failure or an empty result still sends message 3, with a null
                     // frame.
                     if (mHandler != null) {
                         mHandler.obtainMessage(3, frame).sendToTarget();
                     }
                 }

                try {
                    // An interrupt during the sleep is printed and the loop continues; only a
                    // detach, service destruction or a replaced port ends it.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
