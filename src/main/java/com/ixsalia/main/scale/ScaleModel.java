/*
 * Reads weights from a scale and reports each change to a ScaleModelListener, in one of two modes.
 * connect uses a USB scale found by setupScale2, stores it in ScaleManager and starts a
 * WeightPoller that takes weights from ScaleManager. start uses a file-based serial connection and
 * runs a WeightPoller and a ScaleReader on a two-thread pool. The poller and the outer class share
 * weight, retryCount, forceUpdate, firstUpdate and errorHandled. The listener must be set before
 * polling starts, and stop ends both workers and shuts the pool down.
 */
package com.ixsalia.main.scale;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.ixsalia.db.LQKConfiguration;
import com.ixsalia.print.util.PrintTableUtil;
import com.ixsalia.rhodolite.R;
import com.ixsalia.scales.ScaleDevice;
import com.ixsalia.scales.connection.FileScaleConnection;
import com.ixsalia.scales.connection.UsbScaleConnection;
import com.ixsalia.scales.data.ScaleReading;
import com.ixsalia.scales.decoder.DecoderFactory;
import com.ixsalia.scales.decoder.DefaultScaleDecoder;
import com.ixsalia.util.ToastUtil;
import com.orhanobut.logger.Logger;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 电子称模型
 * Polls the weight from a USB scale or a serial scale and reports it to the listener.
 */
public class ScaleModel {

    /**
     * True after connect and false after start; the poller uses it to choose between
     * ScaleManager.getWeight and scale.read, and to choose a 100 ms or 50 ms pause between polls.
     */
    public boolean posMode;
    /**
     * Last weight passed to the listener; each new reading is compared against it to decide
     * whether to report.
     */
    private double weight;
    private WeightPoller poller;
    private ScaleReader reader;
    private ExecutorService executor;
    private ScaleDevice scale;
    private Context appContext;
    private ScaleModelListener listener;
    /**
     * Number of setup-and-refresh rounds left after an error reading; it is set back to 10 each
     * time a weight report runs.
     */
    private int retryCount = 10;
    /**
     * Makes the first reading be reported even if it equals the stored weight (0.0 at start).
     */
    private boolean firstUpdate = true;
    /**
     * USB product id of the scale chosen by setupScale2, or -1 once stop has run.
     */
    private int productId = -1;
    /**
     * Becomes true after the first weight report runs, and from then on error readings no longer
     * trigger setup retries.
     */
    private boolean errorHandled = false;
    /**
     * Set when connect is called from the USB receiver, so that the next reading is reported even
     * if it is unchanged.
     */
    private boolean forceUpdate;

    public ScaleModel(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Builds a new two-thread pool whenever the old one is missing or shut down, so start and
     * connect still work after stop. Two threads let the poller and the reader run at the same
     * time.
     */
    private ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }

    public void refreshScale() {
        com.ixsalia.main.ScaleManager.getInstance().refresh();
    }

    /**
     * Ends both workers through their running flags and then shuts the pool down; shutdown does
     * not interrupt them, so each loop exits on its next check of running.
     */
    public void stop() {
        Log.e("ScaleModel", "");

        productId = -1;

        if (poller != null) {
            poller.stop();
        }
        if (reader != null) {
            reader.stop();
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Looks up and registers the USB scale again, then asks ScaleManager to refresh it.
     */
    public void reinitialize() {
        setupScale2();
        refreshScale();
    }

    /**
     * Only sets the paused flags: the reader blocks in wait, while the poller keeps looping but
     * skips each poll.
     */
    public void pause() {
        Log.e("ScaleModel", "");
        if (reader != null) {
            reader.pause();
        }
        if (poller != null) {
            poller.pause();
        }
    }

    /**
     * Picks one USB device, wraps it in a ScaleDevice with the factory decoder and stores it in
     * ScaleManager. If no device qualifies, scale and ScaleManager stay unchanged.
     */
    public void setupScale2() {
        UsbManager usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (null == usbManager) {
            return;
        }

        // The map is read twice: the first pass counts matching devices, because the choice made
        // in the second pass depends on that count.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice usbDevice = null;
        int deviceCount = 0;
        {
            Collection<UsbDevice> deviceCollection = deviceList.values();
            for (UsbDevice device : deviceCollection) {
                boolean isEcrScale = isMatchingDevice(device);
                if (isEcrScale) {
                    deviceCount++;
                }
            }

            deviceCollection = deviceList.values();
            for (UsbDevice device : deviceCollection) {
                boolean isEcrScale = isMatchingDevice(device);
                boolean isUsbScale = UsbScaleConnection.isSupported(device);
                // with fewer than two matching devices take a supported scale that is not one of them
                if (deviceCount < 2 ? !isEcrScale && isUsbScale : isUsbScale && deviceList.size() > 1) {
                    usbDevice = device;
                    break;
                }
            }
        }

        if (usbDevice != null) {
            UsbScaleConnection connection = new UsbScaleConnection(usbManager, usbDevice);
            scale = new ScaleDevice(connection,
                    DecoderFactory.create());
            com.ixsalia.main.ScaleManager.getInstance().setScale(scale);
            // set product id
            UsbDevice device = connection.getDevice();
            // Stored for logging and reset to -1 by stop.
            productId = device.getProductId();

            Log.d("ScaleModel", "setupScale() called scale productId=[" + productId + "]");

            // Without permission the scale cannot be opened. The grant or refusal comes back as a
            // broadcast with the given action, request code 1; FLAG_UPDATE_CURRENT replaces any
            // earlier pending intent with the same request code.
            if (!usbManager.hasPermission(device)) {
                Intent intent = new Intent("com.ixsalia.scales.ACTION_PERMISSION");
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(appContext,
                                1,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                usbManager.requestPermission(device, pendingIntent);
            }
        }
    }

    public void releaseScale() {
        com.ixsalia.main.ScaleManager.getInstance().release();
    }

    public double getWeight() {
        return weight;
    }

    public boolean isPolling() {
        return poller != null && poller.paused;
    }

    /**
     * Any exception from unregistering, for example when the receiver was never registered, is
     * printed and swallowed.
     */
    public void unregisterUsbReceiver(Context context) {
        try {
            context.unregisterReceiver(usbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param device UsbDevice
     * @return true if the phone model matches and the device has vendor id 6790 and product id 29987
     */
    private boolean isMatchingDevice(UsbDevice device) {
        // Every device gets the same model check, so the result depends on both the phone model
        // and the device ids.
        String model = Build.MODEL;
        boolean isKnownModel = !model.equals("unknown");
        boolean isEcrScale = isKnownModel && "".equals(model.toLowerCase());
        return isEcrScale && device.getVendorId() == 6790 && device.getProductId() == 29987;
    }

    /**
     * Usb接入的Receiver
     * Connects the scale when a USB device is attached and the USB scale is enabled.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // The filter also delivers detach broadcasts, but only attaches are acted on, and only
        // while the USB scale setting is on.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("USBReceiver %s", action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (LQKConfiguration.getInstance().isUsbScaleEnabled()) {
                    // This tag makes connect set forceUpdate, so the newly attached scale's first
                    // reading is reported.
                    connect("pos-USBReceiver");

                    Logger.d("");
                }
            }
        }
    };

    public void setListener(ScaleModelListener listener) {
        this.listener = listener;
    }

    /**
     * Switches to USB mode and rebuilds the scale from scratch. A scale already held by
     * ScaleManager is released before setup and refresh run, and without one, reinitialize does
     * the same setup. A new poller starts only if the resulting scale reports that it is
     * connected; no ScaleReader runs in this mode.
     */
    @DebugLog
    public void connect(String tag) {
        posMode = true;

        if ("pos-USBReceiver".equals(tag)) {
            forceUpdate = true;
        }

        ToastUtil.debug(tag + "");

        // Stops the previous poller so two pollers never update weight at once; its thread leaves
        // the loop on its next check of running.
        if (poller != null && poller.running) {
            poller.stop();
        }

        // Can be null; setupScale2 below replaces this field whenever it finds a device.
        scale = com.ixsalia.main.ScaleManager.getInstance().getScale();

        if (scale == null) {
            reinitialize();
        } else {
            releaseScale();
            setupScale2();
            refreshScale();
        }

        if (scale != null) {
            boolean success = scale.isConnected();

            Log.e("ScaleModel", success + "");

            if (success) {
                poller = new WeightPoller(scale);
                poller.setRunning(true);
                getExecutor()
                        .submit(poller);
            }
        }
    }

    /**
     * Switches to serial mode and, after stopping any earlier workers, opens a file-based
     * connection with 9600 baud and the default decoder.
     */
    @DebugLog
    public void start() {
        posMode = false;
        // stop first
        stop();
        FileScaleConnection connection = new FileScaleConnection(new File(""),
                9600, 0);
        scale = new ScaleDevice(connection, new DefaultScaleDecoder());

        // A failed connect only shows a toast; the reader and poller below are still created and
        // submitted.
        if (!scale.isConnected()) {
            try {
                scale.connect();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.show(R.string.pos_connect_pos_scale_exception);
            }
        }
        reader = new ScaleReader(scale);
        reader.setRunning(true);
        poller = new WeightPoller(scale);
        poller.setRunning(true);
        // stop has shut the old pool down, so getExecutor builds a new one here for both workers.
        ExecutorService executor = getExecutor();
        executor.submit(poller);
        executor.submit(reader);
    }

    public void registerUsbReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * Receives weights when they change and error code -1 when the poller gets an error reading.
     */
    public interface ScaleModelListener {
        public void onWeightChanged(double weight);

        public void onScaleError(int errcode);
    }

    /**
     * Polling loop that reads one weight per pass and decides whether to report it. It reads
     * posMode, weight and the shared flags of the outer class directly.
     */
    private class WeightPoller implements Runnable {

        private int zeroCount = 0;
        private boolean weightChanged = true;
        private boolean running = false;
        private boolean paused = false;
        private ScaleDevice scale;

        // for debug
        int pollCount = 0;

        WeightPoller(ScaleDevice scale) {
            this.scale = scale;
        }

        /**
         * Returns at once while stopped or paused. Any exception during a pass, including one from
         * a null listener, is printed and the pass ends.
         */
        private void pollOnce() {
            if (!running || paused) {
                return;
            }
            pollCount++;
            try {
                // In serial mode this stays 0.0 when read returns no readings, so an empty read
                // counts as a zero reading.
                Double value = 0.0;
                if (posMode) {
                    value = com.ixsalia.main.ScaleManager.getInstance().getWeight();
                } else {
                    ArrayList readings = scale.read();
                    if (readings != null && readings.size() > 0) {
                        value = ((ScaleReading) readings.get(0)).getValue();
                    }
                }

                Log.e("ScaleModel", pollCount + Thread.currentThread()
                        .getName() + "value" + value + "mWeight" + weight);

                // A null from ScaleManager skips the pass without changing zeroCount or weight.
                if (value == null) {
                    return;
                }

                // Double.MIN_VALUE marks an error reading. The listener hears -1, and before the
                // first successful report the loop below uses up all remaining retries at once.
                if (value == Double.MIN_VALUE) {
                    listener.onScaleError(-1);
                    if (!errorHandled) {
                        while (retryCount > 0) {
                            setupScale2();
                            refreshScale();
                            retryCount--;
                        }
                    }

                    return;
                }

                // A single zero is not reported; only a second zero in a row is. Example: readings
                // 1.2, 0, 0 give zeroCount 1 (weightChanged false), then 2 (true), so the drop to
                // 0 is reported on the second zero. Any non-zero reading resets the count.
                if (value == 0) {
                    zeroCount++;
                    weightChanged = zeroCount > 1;
                } else {
                    zeroCount = 0;
                    weightChanged = true;
                }

                // && binds tighter than ||, so a forced or first update is reported even when the
                // value is unchanged or is a lone zero.
                if (weight != value && weightChanged || (forceUpdate || firstUpdate)) {
                    Log.e("ScaleModel", pollCount + "value" + value + "mWeight" + weight);
                    weight = value;
                    // The listener call and the flag resets happen inside the posted Runnable, so
                    // forceUpdate and firstUpdate stay true until it runs, and polls in between
                    // may post again.
                    PrintTableUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            retryCount = 10;
                            listener.onWeightChanged(weight);
                            forceUpdate = false;
                            firstUpdate = false;
                            errorHandled = true;
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Thread.currentThread()
                    .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Log.e("ScaleModel", "" + e.toString());
                        }
                    });
            // Exits only when running is false. Exceptions, including an interrupted sleep, are
            // printed and the loop goes on.
            while (true) {
                try {
                    synchronized (this) {
                        if (!running) {
                            break;
                        }
                    }
                    pollOnce();
                    Thread.sleep(posMode ? 100 : 50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * The check outside the lock just skips a stopper that has already stopped; the flag
         * itself is cleared under the lock that run reads it with.
         */
        public void stop() {

            if (!running) {
                return;
            }

            synchronized (this) {
                running = false;
            }
        }

        /**
         * No thread waits on this poller, so pausing just makes pollOnce return early on each
         * pass.
         */
        void pause() {
            synchronized (this) {
                paused = true;
            }
        }

        void resume() {

            if (!paused) {
                return;
            }

            synchronized (this) {
                paused = false;
                notify();
            }
        }
    }

    /**
     * Worker used only in serial mode: it writes to the scale every 150 ms until stopped, and
     * while paused it blocks instead of spinning.
     */
    private class ScaleReader implements Runnable {

        private ScaleDevice scale;
        private boolean running = false;
        private boolean paused = false;

        ScaleReader(ScaleDevice scale) {
            this.scale = scale;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * notify wakes a reader blocked in wait so that it sees running is false and leaves its
         * loop.
         */
        public void stop() {

            if (!running) {
                return;
            }

            synchronized (this) {
                running = false;
                notify();
            }
        }

        @Override
        public void run() {
            Thread.currentThread()
                    .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override
                        public void uncaughtException(Thread t, Throwable e) {
                            Log.e("ScaleModel", "" + e.toString());
                        }
                    });
            while (true) {
                try {
                    synchronized (this) {
                        // Waits only while both paused and running are true, so stop can end a
                        // paused reader and resume can restart it.
                        while (paused && running) {
                            wait();
                        }
                        if (!running) {
                            break;
                        }
                    }
                    scale.write(new byte[]{
                    });
                    // Exceptions from write or sleep are printed and the loop continues; only
                    // running ends it.
                    Thread.sleep(150);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void pause() {
            synchronized (this) {
                paused = true;
            }
        }

        /**
         * Clears paused and wakes the reader waiting in run.
         */
        void resume() {

            if (!paused) {
                return;
            }

            synchronized (this) {
                paused = false;
                notify();
            }
        }

    }

}
