/*
 * Bound and started service that owns one ScaleModel and hands its weight and error events to a
 * ScaleServiceListener on the main thread. onCreate builds the model, registers its USB receiver
 * and sets up a main-looper handler. Each start command subscribes to model events and starts the
 * USB or serial scale according to the settings. Model callbacks only post messages; the handler
 * reads arg1 to pick which listener method to call.
 */
package com.ixsalia.main.scale;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import com.ixsalia.db.LQKConfiguration;

public class ScaleService extends Service {

    /**
     * Runs on the main looper, so listener calls happen on the main thread whichever thread the
     * model reports from.
     */
    private Handler handler;
    private final IBinder binder = new ScaleBinder();
    private ScaleModel scaleModel;
    /**
     * While this is null, the handler drops messages, so events that arrive before a listener
     * exists are lost.
     */
    private ScaleServiceListener listener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than in onStartCommand, so repeated start commands reuse the same
        // model and receiver.
        scaleModel = new ScaleModel(this);
        scaleModel.registerUsbReceiver(this);

        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (listener == null) {
                    return;
                }
                // arg1 0 carries a boxed Double weight and arg1 1 a boxed Integer error code; the
                // casts unbox them, and any other arg1 is ignored.
                switch (msg.arg1) {
                    case 0:
                        listener.onWeightChanged((double) msg.obj);
                        break;

                    case 1:
                        int errorCode = (int) msg.obj;
                        listener.onScaleError(errorCode);
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Stops the model's workers and pool before removing its USB receiver.
        if (scaleModel != null) {
            scaleModel.stop();
            scaleModel.unregisterUsbReceiver(this);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before starting the scale, so the model has a listener before its poller
        // reports.
        subscribeScaleEvents();

        startScaleIfEnabled();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the model's listener on every start command with one that turns each callback into
     * a handler message.
     */
    private void subscribeScaleEvents() {
        scaleModel.setListener(new ScaleModel.ScaleModelListener() {
            @Override
            public void onWeightChanged(double weight) {
                Message msg = handler.obtainMessage();
                msg.arg1 = 0;
                msg.obj = weight;
                handler.sendMessage(msg);
            }

            @Override
            public void onScaleError(int error) {
                Message msg = handler.obtainMessage();
                msg.arg1 = 1;
                msg.obj = error;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * When USB and serial are both enabled, only USB is started. When neither is enabled, nothing
     * starts.
     */
    private void startScaleIfEnabled() {
        boolean singleMode = LQKConfiguration.getInstance().isUsbScaleEnabled();
        boolean multipleMode = LQKConfiguration.getInstance().isSerialScaleEnabled();
        if (singleMode) {
            scaleModel.connect("onStart");
            return;
        }

        if (multipleMode) {
            scaleModel.start();
        }
    }

    /**
     * Carries no methods; binding returns it but gives no access to the model.
     */
    public class ScaleBinder extends Binder {
    }

    public interface ScaleServiceListener {
        public void onWeightChanged(double weight);
        public void onScaleError(int errcode);
    }

}
