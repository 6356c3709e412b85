/*
 * Starts and stops message polling. init reads the shop and device ids and gives the shop id to
 * LqkRequestMessageService. start registers the device on an IO thread and starts the service
 * right away, without waiting for the registration. start sends whatever ids were last stored,
 * which are empty strings until init has run.
 */
package com.ixsalia.util.message.request;

import android.content.Context;
import android.content.Intent;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;
import com.ixsalia.util.request.manager.MessageRequestManager;

import java.util.HashMap;

import io.reactivex.schedulers.Schedulers;

/**
 * 消息服务的启停
 * init 记下当前店铺和设备; start 向消息服务器登记设备, 然后启动定时拉取消息的服务
 * (LqkRequestMessageService); startRequest / stopRequest 只启停该服务。
 */
public class MessageRequest {

    private volatile String shopId = "";
    private volatile String deviceId = "";

    /**
     * 记下当前登录的店铺和本设备
     */
    public void init() {
        shopId = String.valueOf(RootApplication.getDbHelper().getShopId());
        deviceId = DeviceIdHelper.getDeviceId();
        LqkRequestMessageService.Companion.setShopId(shopId);
    }

    /**
     * 登记设备 (后台线程), 然后启动消息服务
     */
    public void start() {
        // The ids are copied on the calling thread, so a later init does not change a registration
        // that is already queued.
        final String shop = shopId;
        final String device = deviceId;
        Schedulers.io().scheduleDirect(() -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("shop_id", shop);
            params.put("device_id", device);
            // One retry on network errors. A failed registration is only logged, and the service
            // starts anyway.
            NetworkResponse3 response = ApiClient.INSTANCE.post(params, MessageRequestManager.getInstance().getApiUrl(), 1);
            if (!response.isSuccess()) {
                TrackLogger.INSTANCE.trackInfoLog("MessageRequest", "设备登记失败 " + response);
            }
        });
        startRequest();
    }

    /**
     * 启动定时拉取消息的服务
     */
    public void startRequest() {
        Context context = RootApplication.getInstance();
        // Calling startService on a running service delivers another start command, which
        // LqkRequestMessageService ignores while its timer exists.
        context.startService(new Intent(context, LqkRequestMessageService.class));
    }

    /**
     * 停止定时拉取消息的服务
     */
    public void stopRequest() {
        Context context = RootApplication.getInstance();
        context.stopService(new Intent(context, LqkRequestMessageService.class));
    }
}
