/*
 * Registers this device for the current shop with the wallet service. init builds a JSON body
 * holding the shop id and device id on an RxJava io thread, posts it to the URL from getInitUrl,
 * and reports the outcome through the Callback.
 */
package com.ixsalia;

import android.content.Context;

import com.ixsalia.basic.RootApplication;
import com.ixsalia.main.ShopSyncHelper;
import com.ixsalia.pos.config.server.AppPaths;
import com.ixsalia.util.device.DeviceUtil;
import com.ixsalia.util.network.response.NetworkResponse2;

import org.json.JSONObject;

import io.reactivex.schedulers.Schedulers;

/**
 * 电子钱包初始化: 向钱包服务登记当前店铺的这台收银机
 */
public class WalletInitializer {

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    /**
     * 登记接口, 参数 {shop_id, device_id}, 返回 {result, msg_no, message, data}
     */
    static String getInitUrl() {
        return AppPaths.instance.getNetworkBaseUrl() + "api/wallet/init";
    }

    /**
     * 在 io 线程登记, 结果在同一线程回调
     */
    public static void init(final Context context, final Callback callback) {
        Schedulers.io().scheduleDirect(() -> {
            boolean success;
            try {
                JSONObject json = new JSONObject();
                json.put("shop_id", RootApplication.getDbHelper().getShopId());
                json.put("device_id", DeviceUtil.INSTANCE.getDeviceId(context));
                NetworkResponse2<String> response = ShopSyncHelper.requestNetworkData(json.toString(), getInitUrl());
                // Any exception, whether from building the JSON, reading the ids or making the
                // request, lands in the catch and counts as a failure.
                success = response.getResponse().isSuccess();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            // Exactly one of onSuccess or onFailure runs for each init call, and it still runs on
            // the io thread.
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        });
    }
}
