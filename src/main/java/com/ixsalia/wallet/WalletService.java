/*
 * Asks the server for the shop's online payment status and bind URL; refresh saves both with a
 * timestamp to the "wallet_state" preferences. As a side effect, queryBindResult also updates two
 * flags in the app preference manager. Both methods block on the network and are marked for worker
 * threads. A failed query is reported as status -1, and refresh then leaves the saved state
 * untouched.
 */
package com.ixsalia.wallet;

import android.content.Context;

import androidx.annotation.WorkerThread;

import com.ixsalia.basic.LQKVersion;
import com.ixsalia.basic.RootApplication;
import com.ixsalia.log.TrackLogger;
import com.ixsalia.network.NetworkRequester;
import com.ixsalia.pos.config.ApiUrls;
import com.ixsalia.pos.model.onlinepay.BindResult;
import com.ixsalia.util.network.ApiClient;
import com.ixsalia.util.network.response.NetworkResponse3;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 电子钱包(在线支付账户)状态
 * 查询店铺的在线支付进件/开通状态, 保存到本地(wallet_state)。
 */
public class WalletService {

    private static final String PREFS = "wallet_state";

    /**
     * 重新查询钱包状态并保存
     */
    @WorkerThread
    public static void refresh() {
        BindResult result = queryBindResult();
        // A negative status, whether -1 from a failed query or sent by the server, keeps the last
        // saved status and URL.
        if (result.getStatus() < 0) {
            return;
        }
        RootApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt("status", result.getStatus())
                .putString("bindUrl", result.getBindUrl())
                .putLong("refreshTime", System.currentTimeMillis())
                .apply();
    }

    /**
     * 查询进件状态并记下是否已开通在线支付, 与登录时的查询相同; 查询失败时 status 为 -1
     */
    @WorkerThread
    public static BindResult queryBindResult() {
        try {
            NetworkRequester requester = new NetworkRequester();
            HashMap<String, Object> params = new HashMap<>();
            params.put("brand", LQKVersion.getBrand());
            NetworkResponse3 response = ApiClient.INSTANCE.post(requester.buildParams(params), ApiUrls.instance.getOnlinePayStatusUrl(), Integer.valueOf(1));
            if (!response.isSuccess()) {
                return new BindResult(-1, "");
            }
            // The response message is JSON whose "message" field is itself a JSON string, so it is
            // parsed twice.
            JSONObject message = new JSONObject(new JSONObject(response.getMessage()).getString("message"));
            // Only canChangeCdn equal to 1 enables it, and a status above 0 counts as opened.
            RootApplication.getIxsaliaPreferenceManager().setCanChangeCdn(message.optInt("canChangeCdn", 0) == 1);
            RootApplication.getIxsaliaPreferenceManager().setOnlinePayOpened(message.getInt("status") > 0);
            return new BindResult(message.getInt("status"), message.getString("bindUrl"));
        } catch (Exception e) {
            TrackLogger.INSTANCE.trackException(e);
            return new BindResult(-1, "");
        }
    }
}
