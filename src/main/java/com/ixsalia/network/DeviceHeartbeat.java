/*
 * Reports this device as online by posting a form to the heartbeat URL at a fixed interval, using
 * one shared timer. init must run first to store the context and interval. start then sends a beat
 * right away and repeats it on an RxJava io thread, and stop disposes the timer. Each beat builds
 * its form through NetworkRequester, so the common account and device fields go along with
 * app_version and time. A beat is skipped when no network is available.
 */
package com.ixsalia.network;

import android.content.Context;
import android.util.Log;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.util.NetworkUtil;
import com.ixsalia.util.network.response.NetworkResponse3;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 设备心跳: 收银机登录后定时告诉服务器本设备在线
 * <p>
 * 表单 POST {@link ApiUrls#getDeviceHeartbeatUrl()}: 公共参数 (含 device_id) 加 app_version, time。
 * 没有网络时跳过这一次。
 */
public class DeviceHeartbeat {

    private static final String TAG = "DeviceHeartbeat";
    private static final DeviceHeartbeat INSTANCE = new DeviceHeartbeat();

    private Context context;
    private long intervalMillis;
    private Disposable timer;

    private DeviceHeartbeat() {
    }

    public static DeviceHeartbeat getInstance() {
        return INSTANCE;
    }

    /**
     * @param intervalMillis 两次心跳的间隔
     */
    public synchronized void init(Context context, long intervalMillis) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity passed in.
        this.context = context.getApplicationContext();
        this.intervalMillis = intervalMillis;
    }

    /**
     * 立即发一次心跳, 之后按间隔定时发送; 已在运行时先停止原来的定时
     */
    public synchronized void start() {
        // A zero or negative interval also counts as not initialised.
        if (context == null || intervalMillis <= 0) {
            throw new IllegalStateException("init must be called before start");
        }
        // Stopping first keeps repeated start calls from leaving two timers running.
        stop();
        // An initial delay of 0 sends the first beat at once. If beat throws, the timer ends
        // through the error consumer, and beats resume only after another start.
        timer = Observable.interval(0, intervalMillis, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(tick -> beat(), e -> Log.w(TAG, "heartbeat stopped", e));
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.dispose();
            timer = null;
        }
    }

    private void beat() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("app_version", LQKVersion.getVersionCode());
        params.put("time", System.currentTimeMillis());
        NetworkRequester requester = new NetworkRequester();
        NetworkResponse3 response = requester.request(requester.buildParams(params), ApiUrls.getDeviceHeartbeatUrl(), 0);
        if (!response.isSuccess()) {
            Log.w(TAG, "heartbeat failed: " + response.getCode() + " " + response.getMessage());
        }
    }
}
